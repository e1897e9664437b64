package com.obnefen.eas.naming.protocol.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * Object factory for java: URLs. Returns the java:comp context set for the
 * current thread, or the client VM's context if none is set.
 */
public class javaURLContextFactory implements ObjectFactory {

	/**
	 * Inheritable, so threads created after a set see the parent's context unless they set their
	 * own.
	 */
	protected static InheritableThreadLocal javaCompContextITL = new InheritableThreadLocal();

	public static void setJavaCompContext(Context ctx) {
		javaCompContextITL.set(ctx);
	}

	public static Context getJavaCompContext() {
		Context ctx = (Context) javaCompContextITL.get();
		if (ctx == null) {
			// Falls back to the client VM context, which stays null until
			// setClientsJavaCompContext is called.
			return clientVMJavaComp;
		}
		return ctx;
	}

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
		// Only a null reference object yields the context; anything else returns null.
		if (obj == null) {
			return getJavaCompContext();
		}
		return null;
	}

	private static Context clientVMJavaComp = null;

	public static void setClientsJavaCompContext(Context ctx) {
		clientVMJavaComp = ctx;
	}

}
