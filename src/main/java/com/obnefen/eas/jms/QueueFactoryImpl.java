package com.obnefen.eas.jms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * A <code>QueueFactoryImpl</code> is a factory for
 * <code>QueueImpl</code>.
 */
public class QueueFactoryImpl
	implements ObjectFactory
{
    /**
	 * Create a <code>QueueImpl</code> object from a reference,
	 * using the information in the reference for the name of the queue.
     */
    public Object getObjectInstance(Object refObject, Name name, Context nameCtx, Hashtable env)
		throws Exception
    {
        Reference ref = (Reference) refObject;
        // Reads back the "queue" address written by QueueImpl.getReference. The rebuilt queue is
        // always non-temporary.
        String queueName = (String) ref.get("queue").getContent();
        return new QueueImpl(queueName);
    }
}
