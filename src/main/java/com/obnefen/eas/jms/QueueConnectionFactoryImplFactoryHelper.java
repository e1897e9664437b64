package com.obnefen.eas.jms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Turns a Reference into a connection factory for the broker named by its "brokerURL" address;
 * the messaging is ActiveMQ's.
 */
public class QueueConnectionFactoryImplFactoryHelper
	implements ObjectFactory
{
	public Object getObjectInstance(Object refObject, Name name, Context nameCtx, Hashtable env)
		throws Exception
	{
		if (!(refObject instanceof Reference)) {
			return null;
		}
		RefAddr brokerURL = ((Reference) refObject).get("brokerURL");
		if (brokerURL == null) {
			throw new NamingException("no brokerURL address in the reference " + name);
		}
		return new ActiveMQConnectionFactory((String) brokerURL.getContent());
	}
}
