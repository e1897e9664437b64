package com.obnefen.eas.jdbcpool;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * Turns a Reference into a pooled DataSource: each address of the Reference is a commons-dbcp2
 * setting (driverClassName, url, username, password, maxTotal, ...), and dbcp2 does the pooling.
 * There is one pool for each set of settings, so that every lookup of a bound Reference shares it.
 */
public class EASDataSourceFactoryHelper
	implements ObjectFactory
{
	private static final Map dataSources = new HashMap();

	public Object getObjectInstance(Object refObject, Name name, Context nameCtx, Hashtable env)
		throws Exception
	{
		if (!(refObject instanceof Reference)) {
			return null;
		}
		Properties properties = new Properties();
		for (Enumeration addrs = ((Reference) refObject).getAll(); addrs.hasMoreElements();) {
			RefAddr addr = (RefAddr) addrs.nextElement();
			properties.setProperty(addr.getType(), String.valueOf(addr.getContent()));
		}
		synchronized (dataSources) {
			Object dataSource = dataSources.get(properties);
			if (dataSource == null) {
				dataSource = BasicDataSourceFactory.createDataSource(properties);
				dataSources.put(properties, dataSource);
			}
			return dataSource;
		}
	}
}
