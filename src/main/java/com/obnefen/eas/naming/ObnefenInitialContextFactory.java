package com.obnefen.eas.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Referenceable;
import javax.naming.spi.InitialContextFactory;

import org.osjava.sj.jndi.MemoryContext;

/**
 * The server's initial context: one in-memory namespace, held by simple-jndi, shared by every
 * initial context in the JVM. A Referenceable is bound as its Reference, which a lookup turns
 * back into an object through the Reference's factory.
 */
public class ObnefenInitialContextFactory implements InitialContextFactory {

    private static Context sharedContext;

    public synchronized Context getInitialContext(Hashtable env) throws NamingException {
        if (sharedContext == null) {
            Hashtable environment = new Hashtable(env);
            // Names are composite names: their components are separated by '/'
            environment.put("org.osjava.sj.delimiter", "/");
            environment.put("jndi.syntax.separator", "/");
            environment.put("jndi.syntax.direction", "left_to_right");
            // Closing an initial context must not empty the shared namespace
            environment.put(MemoryContext.IGNORE_CLOSE, "true");
            sharedContext = new MemoryContext(environment) {
                public void bind(Name name, Object obj) throws NamingException {
                    super.bind(name, obj instanceof Referenceable ? ((Referenceable) obj).getReference() : obj);
                }

                public void rebind(Name name, Object obj) throws NamingException {
                    super.rebind(name, obj instanceof Referenceable ? ((Referenceable) obj).getReference() : obj);
                }
            };
        }
        return sharedContext;
    }
}
