/*
 * Contract the loaded handler implementation meets: it answers proxy calls and keeps the service
 * and SEI class name.
 */
package com.obnefen.jaxrpc.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public interface StubInvocationHandlerDelegate extends InvocationHandler {
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable;

	void setService(WSService service);

	WSService getService();

	void setSEIClassName(String seiClassName);
}
