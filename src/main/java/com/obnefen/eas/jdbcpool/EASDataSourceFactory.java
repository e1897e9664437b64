/*
 * JNDI object factory whose getObjectInstance hands every argument to a helper factory. The helper
 * is created by name through Launcher.newEASClass as each instance is constructed.
 */
package com.obnefen.eas.jdbcpool;

import com.obnefen.eas.launcher.Launcher;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class EASDataSourceFactory
	implements ObjectFactory
{
	ObjectFactory helper = (ObjectFactory) Launcher.newEASClass("com.obnefen.eas.jdbcpool.EASDataSourceFactoryHelper");

	public EASDataSourceFactory()
	{
		// The field initialiser runs before this body. A missing helper therefore fails
		// construction here, instead of failing later during a lookup.
		if (helper == null) {
			throw new RuntimeException("cannot find com.obnefen.eas.jdbcpool.EASDataSourceFactoryHelper");
		}
	}

    public Object getObjectInstance(Object refObject, Name name, Context nameCtx, Hashtable env)
		throws Exception
    {
		return helper.getObjectInstance(refObject, name, nameCtx, env);
	}
}
