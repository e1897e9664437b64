/*
 * Builds the XADataSource bean by reflection. It loads the Reference's class through the thread's
 * context class loader and calls the no-argument constructor. It then passes each address to
 * setProperty, which finds a matching public one-argument setter and converts the text to the
 * setter's type.
 */
package com.obnefen.eas.jdbcpool;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Turns a Reference into the database driver's XADataSource: the Reference's class name is the
 * XADataSource class, and each address sets the property of its type (URL, user, password, ...).
 */
public class EASXADataSourceFactoryHelper
	implements ObjectFactory
{
	public Object getObjectInstance(Object refObject, Name name, Context nameCtx, Hashtable env)
		throws Exception
	{
		// Anything other than a Reference gives null, the ObjectFactory way of declining an
		// object.
		if (!(refObject instanceof Reference)) {
			return null;
		}
		Reference ref = (Reference) refObject;
		Object dataSource = Class.forName(ref.getClassName(), true, Thread.currentThread().getContextClassLoader())
				.getDeclaredConstructor().newInstance();
		for (Enumeration addrs = ref.getAll(); addrs.hasMoreElements();) {
			RefAddr addr = (RefAddr) addrs.nextElement();
			setProperty(dataSource, addr.getType(), String.valueOf(addr.getContent()));
		}
		return dataSource;
	}

	private static void setProperty(Object bean, String property, String value) throws Exception {
		Method[] methods = bean.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			// Names match ignoring case, so an address of type "url" finds setURL. The first
			// matching setter taking String, int or boolean wins, and a setter of any other type
			// is passed over.
			if (method.getName().equalsIgnoreCase("set" + property) && method.getParameterTypes().length == 1) {
				Class type = method.getParameterTypes()[0];
				if (type == String.class) {
					method.invoke(bean, new Object[] { value });
					return;
				} else if (type == int.class) {
					// Integer.valueOf throws NumberFormatException on non-numeric text, while
					// Boolean.valueOf gives false for anything but "true" in any case.
					method.invoke(bean, new Object[] { Integer.valueOf(value) });
					return;
				} else if (type == boolean.class) {
					method.invoke(bean, new Object[] { Boolean.valueOf(value) });
					return;
				}
			}
		}
		// Reached when no handled setter exists, for example when the bean has only setFoo(long).
		throw new NamingException("no property " + property + " in " + bean.getClass().getName());
	}
}
