package com.obnefen.eas.naming;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

import org.osjava.sj.jndi.MemoryContext;

/**
 * The server's initial context: one in-memory namespace, held by simple-jndi, shared by every
 * initial context in the JVM. A Referenceable is bound as its Reference, and every lookup of a
 * Reference goes through NamingManager to its object factory.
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
            sharedContext = new SharedContext(environment);
        }
        return sharedContext;
    }

    /**
     * A Reference is kept in this holder, so that simple-jndi hands it back as bound instead of
     * replacing the binding with the object made from it.
     */
    static final class StoredReference implements Serializable {
        final Reference reference;

        StoredReference(Reference reference) {
            this.reference = reference;
        }
    }

    static final class SharedContext extends MemoryContext {

        SharedContext(Hashtable environment) {
            super(environment);
        }

        private static Object stored(Object obj) throws NamingException {
            if (obj instanceof Referenceable) {
                obj = ((Referenceable) obj).getReference();
            }
            return obj instanceof Reference ? new StoredReference((Reference) obj) : obj;
        }

        public void bind(Name name, Object obj) throws NamingException {
            super.bind(name, stored(obj));
        }

        public void rebind(Name name, Object obj) throws NamingException {
            super.rebind(name, stored(obj));
        }

        public Object lookup(Name name) throws NamingException {
            Object obj = super.lookup(name);
            if (!(obj instanceof StoredReference)) {
                return obj;
            }
            try {
                return NamingManager.getObjectInstance(((StoredReference) obj).reference, name, this, getEnvironment());
            } catch (NamingException e) {
                throw e;
            } catch (Exception e) {
                NamingException ne = new NamingException("cannot make the object of " + name);
                ne.setRootCause(e);
                throw ne;
            }
        }

        public Context createSubcontext(Name name) throws NamingException {
            if (name.size() != 1) {
                return super.createSubcontext(name);
            }
            // Subcontexts are of this class too, so binds and lookups in them work the same way
            Context subcontext = new SharedContext(getEnvironment());
            bind(name, subcontext);
            return subcontext;
        }
    }
}
