package com.obnefen.eas.jms;

import com.obnefen.eas.launcher.Launcher;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * A <code>TopicConnectionFactoryImplFactory</code> is a
 * factory for <code>TopicConnectionFactoryImpl</code>
 *  and its subclasses.
 */
public class TopicConnectionFactoryImplFactory
	implements ObjectFactory
{
	/**
	 * The helper is created by name through Launcher. The constructor rejects a null helper, so
	 * getObjectInstance never runs without one.
	 */
	ObjectFactory helper = (ObjectFactory) Launcher.newEASClass("com.obnefen.eas.jms.TopicConnectionFactoryImplFactoryHelper");

	public TopicConnectionFactoryImplFactory()
	{
		if (helper == null) {
			throw new RuntimeException("cannot find com.obnefen.eas.jms.TopicConnectionFactoryImplFactoryHelper");
		}
	}

	/**
	 * Create a <code>TopicConnectionFactoryImpl</code> object from a reference,
	 * using the information in the reference to figure out what type of
	 * <code>TopicConnectionFactoryImpl</code> to create.
	 */
	public Object getObjectInstance(Object refObject, Name name, Context nameCtx, Hashtable env)
		throws Exception
	{
		return helper.getObjectInstance(refObject, name, nameCtx, env);
	}
}
