/*
 * Resolves CORBA URL contexts by looking up the ORB at java:comp/ORB through a fresh
 * InitialContext and wrapping it in a CORBAContext. The name and environment arguments are
 * ignored.
 */
package com.obnefen.eas.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

import org.omg.CORBA.ORB;

public class AbstractCorbaURLContextFactory implements ObjectFactory {
	/**
	 * Protected, so subclasses can supply the ORB another way.
	 */
	protected ORB getORB() throws NamingException  
	{
		return (ORB) (new InitialContext()).lookup("java:comp/ORB");		
	}

	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable environment) throws Exception {
		ORB orb = getORB();
		return new CORBAContext(orb);
	}
}
