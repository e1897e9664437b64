package com.obnefen.eas.jms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * A <code>TopicFactoryImpl</code> is a factory for
 * <code>TopicImpl</code>.
 */
public class TopicFactoryImpl
	implements ObjectFactory
{
    /**
	 * Create a <code>TopicImpl</code> object from a reference,
	 * using the information in the reference for the name of the topic.
     */
    public Object getObjectInstance(Object refObject, Name name, Context nameCtx, Hashtable env)
		throws Exception
    {
        Reference ref = (Reference) refObject;
        // Reads back the "topic" address written by TopicImpl.getReference. The rebuilt topic is
        // always non-temporary.
        String topicName = (String) ref.get("topic").getContent();
        return new TopicImpl(topicName);
    }
}
