/*
 * Interface the dynamically loaded service class implements. WSService and ObnefenWSService call
 * only these methods on it, so any method added to their forwarding must also be declared here.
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

/**
 * Contract for the service implementation loaded by name. It has the JAX-RPC Service methods plus
 * the accessors that ObnefenWSService forwards.
 */
public interface WSServiceDelegate extends Service {

	/**
	 * Declares again the Service methods this interface already inherits, one for each forwarding
	 * method in WSService.
	 */
	public Remote getPort(QName portName, Class portInterface) throws ServiceException;

	public Remote getPort(Class portInterface) throws ServiceException;

	public Call[] getCalls(QName portName) throws ServiceException;

	public Call createCall(QName portName) throws ServiceException;

	public Call createCall(QName portName, QName operationName) throws ServiceException;

	public Call createCall(QName portName, String operationName) throws ServiceException;

	public Call createCall() throws ServiceException;

	public QName getServiceName();

	public Iterator getPorts() throws ServiceException;

	public URL getWSDLDocumentLocation();

	public TypeMappingRegistry getTypeMappingRegistry();

	public HandlerRegistry getHandlerRegistry();

	/**
	 * Backs ObnefenWSService's metamodel accessors; the delegate, not the wrapper, holds the
	 * value.
	 */
	public void setMetaModel(WSDLDefinition metaModel);

	public WSDLDefinition getMetaModel();

	/**
	 * Called from the WSService constructor right after instantiation, with the wrapper that owns
	 * this delegate.
	 */
	public void setEnclosingWSService(WSService enclosingWSService);

	/**
	 * Backs ObnefenWSService's web service reference accessors.
	 */
	public void setWebServiceRef(WebServiceReference webServiceRef);

	public WebServiceReference getWebServiceRef();
}
