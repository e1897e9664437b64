/*
 * Delegates initial-context creation to ObnefenInitialContextFactory, which is instantiated
 * through Launcher.newEASClass. That call tries the kernel loader, then the thread context loader,
 * then the EAS loader, so the delegate's class need not be visible to this class's loader.
 */
package com.obnefen.eas.naming;

import com.obnefen.eas.launcher.Launcher;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class DefaultInitialContextFactory implements InitialContextFactory {

    InitialContextFactory factory;
    
    public DefaultInitialContextFactory() {
        // The delegate is created once per instance, and every getInitialContext call reuses it.
        factory = (InitialContextFactory)Launcher.newEASClass("com.obnefen.eas.naming.ObnefenInitialContextFactory");
    }
    
    /* (non-Javadoc)
     * @see javax.naming.spi.InitialContextFactory#getInitialContext(java.util.Hashtable)
     */
    public Context getInitialContext(Hashtable env) throws NamingException {
        return factory.getInitialContext(env);
    }
}
