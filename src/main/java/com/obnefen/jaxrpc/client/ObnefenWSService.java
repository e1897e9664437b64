/*
 * Abstract JAX-RPC Service that keeps its metamodel and web service reference in a delegate held
 * in a protected field, and leaves every Service method abstract for a subclass to implement. The
 * field is not assigned here. A subclass must set it, as WSService does in its constructor, before
 * any of the four accessors runs.
 */
package com.obnefen.jaxrpc.client;

import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;

import java.net.URL;
import java.rmi.Remote;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

public abstract class ObnefenWSService implements Service {

	/**
	 * Shared with subclasses. All four concrete accessors read it without a null check, so each
	 * call depends on a subclass having set it.
	 */
	protected WSServiceDelegate wsServiceDelegate;

	/**
	 * Stores the WSDL definition in the delegate rather than in this object, so getMetaModel
	 * returns whatever the delegate keeps.
	 */
	public void setMetaModel(WSDLDefinition metaModel) {

		wsServiceDelegate.setMetaModel(metaModel);
	}

	public WSDLDefinition getMetaModel() {
		return wsServiceDelegate.getMetaModel();
	}

	public void setWebServiceRef(WebServiceReference webServiceRef) {
		wsServiceDelegate.setWebServiceRef(webServiceRef);
	}

	public WebServiceReference getWebServiceRef() {
		return wsServiceDelegate.getWebServiceRef();
	}

	/**
	 * The Service methods are declared again as abstract here; WSService implements each one by
	 * forwarding it to the same delegate.
	 */
	public abstract Remote getPort(QName portName, Class portInterface) throws ServiceException;

	public abstract Remote getPort(Class portInterface) throws ServiceException;

	public abstract Call[] getCalls(QName portName) throws ServiceException;

	public abstract Call createCall(QName portName) throws ServiceException;

	public abstract Call createCall(QName portName, QName operationName) throws ServiceException;

	public abstract Call createCall(QName portName, String operationName) throws ServiceException;

	public abstract Call createCall() throws ServiceException;

	public abstract QName getServiceName();

	public abstract Iterator getPorts() throws ServiceException;

	public abstract URL getWSDLDocumentLocation();

	public abstract TypeMappingRegistry getTypeMappingRegistry();

	public abstract HandlerRegistry getHandlerRegistry();
}
