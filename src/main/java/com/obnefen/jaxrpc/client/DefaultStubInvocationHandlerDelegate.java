package com.obnefen.jaxrpc.client;

import java.lang.reflect.Method;

import javax.xml.namespace.QName;

/**
 * Makes each call of a port's service endpoint interface as a call of the operation of the same
 * name through the service; Object's own methods are answered here.
 */
public class DefaultStubInvocationHandlerDelegate implements StubInvocationHandlerDelegate {

	private WSService service;
	private String seiClassName;
	/**
	 * Set by getPort(QName, Class); otherwise found from the service endpoint interface, or from
	 * the interface of the called method, and found again for another service.
	 */
	QName portName;

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals")) {
				return Boolean.valueOf(proxy == args[0]);
			} else if (method.getName().equals("hashCode")) {
				return Integer.valueOf(System.identityHashCode(proxy));
			}
			return seiClassName + " stub of " + service.getServiceName();
		}
		if (portName == null) {
			portName = ((DefaultWSServiceDelegate) service.wsServiceDelegate).portFor(seiClassName != null ? seiClassName : method.getDeclaringClass().getName());
		}
		return service.createCall(portName, method.getName()).invoke(args == null ? new Object[0] : args);
	}

	public void setService(WSService service) {
		this.service = service;
		portName = null;
	}

	public WSService getService() {
		return service;
	}

	public void setSEIClassName(String seiClassName) {
		this.seiClassName = seiClassName;
	}
}
