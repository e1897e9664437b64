/*
 * JNDI object factory that forwards each getObjectInstance call unchanged to a helper
 * ObjectFactory, which Launcher creates from a class name.
 */
package com.obnefen.eas.jms;

import com.obnefen.eas.launcher.Launcher;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * Factory to produce JMS implementation
 *
 */
public class YFactory implements ObjectFactory {
    
    ObjectFactory helper = (ObjectFactory)Launcher.newEASClass("com.obnefen.eas.jms.TopicConnectionFactoryImplFactoryHelper");
    
    public YFactory() {
        // Field initializers run before this body, so a null helper fails construction here rather
        // than on the first lookup.
        if (helper == null) {
            throw new RuntimeException("cannot find com.obnefen.eas.jms.TopicConnectionFactoryImplFactoryHelper");
        }
    }

    public Object getObjectInstance(Object refobj, Name name, Context nameCtx,
            Hashtable environment) throws Exception {
        return helper.getObjectInstance(refobj, name, nameCtx, environment);
    }
}
