/*
 * JNDI object factory that passes every getObjectInstance call, with its arguments and result
 * unchanged, to a helper ObjectFactory built by Launcher from a class name.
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
public class ZFactory implements ObjectFactory {
    
    ObjectFactory helper = (ObjectFactory)Launcher.newEASClass("com.obnefen.eas.jms.QueueConnectionFactoryImplFactoryHelper");
    
    public ZFactory() {
        if (helper == null) {
            throw new RuntimeException("cannot find com.obnefen.eas.jms.QueueConnectionFactoryImplFactoryHelper");
        }
    }

    public Object getObjectInstance(Object refobj, Name name, Context nameCtx,
            Hashtable environment) throws Exception {
        // Helper exceptions reach the JNDI caller directly, and helper cannot be null here because
        // construction fails otherwise.
        return helper.getObjectInstance(refobj, name, nameCtx, environment);
    }
}
