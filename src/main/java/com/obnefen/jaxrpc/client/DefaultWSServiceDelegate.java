package com.obnefen.jaxrpc.client;

import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.rmi.Remote;
import java.util.Iterator;

import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

/**
 * The service of a WebServiceReference: an Apache Axis Service reads the WSDL at its location,
 * gives the meta model, and makes the calls.
 */
public class DefaultWSServiceDelegate implements WSServiceDelegate {

	private WSService enclosingWSService;
	private WebServiceReference webServiceRef;
	private WSDLDefinition metaModel;
	private javax.xml.rpc.Service axisService;

	public void setEnclosingWSService(WSService enclosingWSService) {
		this.enclosingWSService = enclosingWSService;
	}

	public void setWebServiceRef(WebServiceReference webServiceRef) {
		this.webServiceRef = webServiceRef;
		try {
			org.apache.axis.client.Service service = new org.apache.axis.client.Service(webServiceRef.getWsdlLocation(), webServiceRef.getServiceName());
			// The meta model is the WSDL as Axis read it, so the document is fetched once
			metaModel = new WSDLDefinition(service.getWSDLParser().getCurrentDefinition());
			axisService = service;
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read the WSDL of " + webServiceRef.getServiceName() + " at " + webServiceRef.getWsdlLocation() + ": " + e, e);
		}
	}

	public WebServiceReference getWebServiceRef() {
		return webServiceRef;
	}

	public void setMetaModel(WSDLDefinition metaModel) {
		this.metaModel = metaModel;
	}

	public WSDLDefinition getMetaModel() {
		return metaModel;
	}

	/**
	 * The WSDL port of the service whose port type is named as the service endpoint interface,
	 * or the service's only port.
	 */
	QName portFor(String seiClassName) throws ServiceException {
		Service service = metaModel.getDefinition().getService(getServiceName());
		if (service == null) {
			throw new ServiceException("no service " + getServiceName() + " in " + getWSDLDocumentLocation());
		}
		String seiName = seiClassName.substring(seiClassName.lastIndexOf('.') + 1);
		for (Iterator ports = service.getPorts().values().iterator(); ports.hasNext();) {
			Port port = (Port) ports.next();
			if (service.getPorts().size() == 1 || seiName.equals(port.getBinding().getPortType().getQName().getLocalPart())) {
				return new QName(getServiceName().getNamespaceURI(), port.getName());
			}
		}
		throw new ServiceException("no port for " + seiClassName + " in service " + getServiceName());
	}

	public Remote getPort(QName portName, Class portInterface) throws ServiceException {
		StubInvocationHandler handler = new StubInvocationHandler(enclosingWSService, portInterface.getName());
		((DefaultStubInvocationHandlerDelegate) handler.sihDelegate).portName = portName;
		return (Remote) Proxy.newProxyInstance(portInterface.getClassLoader(), new Class[] { portInterface }, handler);
	}

	public Remote getPort(Class portInterface) throws ServiceException {
		return getPort(portFor(portInterface.getName()), portInterface);
	}

	/**
	 * This and the createCall methods run one at a time: Axis's Service keeps each new Call in one
	 * field, and would hand it to two callers at once.
	 */
	public synchronized Call[] getCalls(QName portName) throws ServiceException {
		return axisService.getCalls(portName);
	}

	public synchronized Call createCall(QName portName) throws ServiceException {
		return axisService.createCall(portName);
	}

	public synchronized Call createCall(QName portName, QName operationName) throws ServiceException {
		return axisService.createCall(portName, operationName);
	}

	public synchronized Call createCall(QName portName, String operationName) throws ServiceException {
		return axisService.createCall(portName, operationName);
	}

	public synchronized Call createCall() throws ServiceException {
		return axisService.createCall();
	}

	public QName getServiceName() {
		return webServiceRef.getServiceName();
	}

	public Iterator getPorts() throws ServiceException {
		return axisService.getPorts();
	}

	public URL getWSDLDocumentLocation() {
		return webServiceRef.getWsdlLocation();
	}

	public TypeMappingRegistry getTypeMappingRegistry() {
		return axisService.getTypeMappingRegistry();
	}

	public HandlerRegistry getHandlerRegistry() {
		return axisService.getHandlerRegistry();
	}
}
