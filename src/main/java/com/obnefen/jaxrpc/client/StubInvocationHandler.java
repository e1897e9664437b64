/*
 * Dynamic-proxy handler that loads its delegate implementation by class name through the launcher
 * and gives it a WSService. Every proxy invocation then passes straight to that delegate.
 */
package com.obnefen.jaxrpc.client;

import com.obnefen.eas.launcher.Launcher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class StubInvocationHandler implements InvocationHandler {

	protected StubInvocationHandlerDelegate sihDelegate;

	public StubInvocationHandler(WSService service) {
		// The class is resolved by name at run time, so this class depends at compile time only on
		// the delegate interface.
		Class sihDelegateClass = Launcher.loadEASClass("com.obnefen.jaxrpc.client.DefaultStubInvocationHandlerDelegate");
		try {
			sihDelegate = (StubInvocationHandlerDelegate) sihDelegateClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		sihDelegate.setService(service);
	}

	/**
	 * Chains to the one-argument constructor first, so the delegate exists and has its service
	 * before the SEI class name is set.
	 */
	public StubInvocationHandler(WSService service, String seiClassName) {
		this(service);
		sihDelegate.setSEIClassName(seiClassName);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		return sihDelegate.invoke(proxy, method, args);
	}

	public void setService(WSService service) {
		sihDelegate.setService(service);
	}

	public WSService getService() {
		return sihDelegate.getService();
	}
}
