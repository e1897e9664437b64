/*
 * Topic destination identified only by its name. getReference turns a non-temporary topic into a
 * JNDI Reference carrying the name under "topic". TopicFactoryImpl reads the same key to rebuild a
 * TopicImpl on lookup.
 */
package com.obnefen.eas.jms;

import javax.jms.Topic;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class TopicImpl extends DestinationImpl
	implements Topic, Referenceable
{   

	private static final long serialVersionUID = 7004L;

	static Class topicImplClass;

	static Class topicFactoryClass;

	public TopicImpl(String topicName, boolean temp)
	{
		super(topicName, TOPIC_KIND, temp);
	}

	public TopicImpl(String topicName)
	{
		this(topicName, false);
	}


	/** 
	 * Gets the name of this topic.
	 */
	public String getTopicName()
	{
		return name;
	}

	/**
	 * Create a Reference to this topic
	 */
	public Reference getReference()
		throws NamingException
	{
		// A temporary topic cannot be referenced; it is rejected with NamingException.
		if (isTemporary()) {
			throw new NamingException("cannot reference temporary queues");
		}

		// The class is resolved by name once and cached in a static field for later calls.
		Class implClass = topicImplClass;
		if (implClass == null) {
			try {
				implClass = Class.forName("com.obnefen.eas.jms.TopicImpl");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			topicImplClass = implClass;
		}
		// This local variable hides the inherited name field. getTopicName() below still reads the
		// field itself.
		String name = implClass.getName();

		// The "topic" key must match the key that TopicFactoryImpl passes to ref.get.
		StringRefAddr addr = new StringRefAddr("topic", getTopicName());

		Class factoryClass = topicFactoryClass;
		if (factoryClass == null) {
			try {
				factoryClass = Class.forName("com.obnefen.eas.jms.TopicFactoryImpl");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			topicFactoryClass = factoryClass;
		}
		String factory = factoryClass.getName();

		return new Reference(name, addr, factory, null);
	}
}
