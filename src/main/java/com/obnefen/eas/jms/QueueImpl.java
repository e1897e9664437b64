/*
 * Queue destination identified only by its name. getReference lets a non-temporary queue be bound
 * in JNDI as a Reference whose "queue" address holds that name. On lookup, QueueFactoryImpl reads
 * the address and builds a new QueueImpl from it.
 */
package com.obnefen.eas.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class QueueImpl
	extends DestinationImpl
	implements Queue, Referenceable
{

	private static final long serialVersionUID = 7002L;

	static Class queueImplClass;

	static Class queueFactoryClass;

	public QueueImpl(String queueName, boolean temp)
		throws JMSException
	{
		super(queueName, QUEUE_KIND, temp);
	}

	public QueueImpl(String queueName)
		throws JMSException
	{
		this(queueName, false);
	}

	/**
	 * Gets the name of this queue.
	 */
	public String getQueueName()
	{
		return name;
	}

	/**
	 * Create a Reference to this queue
	 */
	public Reference getReference()
		throws NamingException
	{
		// Temporary queues get no Reference, so they cannot be bound in JNDI.
		if (isTemporary()) {
			throw new NamingException("cannot reference temporary queues");
		}

		// The class is looked up on the first call and then cached in a static field. Later calls
		// skip Class.forName.
		Class implClass = queueImplClass;
		if (implClass == null) {
			try {
				implClass = Class.forName("com.obnefen.eas.jms.QueueImpl");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			queueImplClass = implClass;
		}
		// This local variable hides the inherited name field. getQueueName() below still returns
		// the queue's own name.
		String name = implClass.getName();

		StringRefAddr addr = new StringRefAddr("queue", getQueueName());

		Class factoryClass = queueFactoryClass;
		if (factoryClass == null) {
			try {
				factoryClass = Class.forName("com.obnefen.eas.jms.QueueFactoryImpl");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			queueFactoryClass = factoryClass;
		}
		String factory = factoryClass.getName();

		// No factory location is given, so the factory class must be loadable wherever the lookup
		// runs.
		return new Reference(name, addr, factory, null);
	}
}
