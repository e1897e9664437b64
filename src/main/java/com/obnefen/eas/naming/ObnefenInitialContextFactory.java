package com.obnefen.eas.naming;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

import org.osjava.sj.jndi.ContextBindings;
import org.osjava.sj.jndi.MemoryContext;

/**
 * The server's initial context: one in-memory namespace, held by simple-jndi, shared by every
 * initial context in the JVM, each with the environment it was made with. A Referenceable is
 * bound as its Reference, and every lookup of a Reference goes through NamingManager to its
 * object factory.
 */
public class ObnefenInitialContextFactory implements InitialContextFactory {

    private static Context sharedContext;

    public Context getInitialContext(Hashtable env) throws NamingException {
        Hashtable environment = new Hashtable(env);
        // Names are composite names: their components are separated by '/'
        environment.put("org.osjava.sj.delimiter", "/");
        environment.put("jndi.syntax.separator", "/");
        environment.put("jndi.syntax.direction", "left_to_right");
        // Closing an initial context must not empty the shared namespace
        environment.put(MemoryContext.IGNORE_CLOSE, "true");
        synchronized (ObnefenInitialContextFactory.class) {
            if (sharedContext == null) {
                sharedContext = new SharedContext(environment);
            }
        }
        // A lookup of the empty name gives a new instance of the context over the same bindings
        SharedContext context = (SharedContext) sharedContext.lookup(new CompositeName());
        context.environment = environment;
        return context;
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

        /** This instance's own environment: MemoryContext's is shared with the instances it makes. */
        Hashtable environment = super.getEnvironment();

        SharedContext(Hashtable environment) {
            super(environment);
        }

        public Hashtable getEnvironment() {
            // Null while MemoryContext's constructor runs
            return environment == null ? super.getEnvironment() : (Hashtable) environment.clone();
        }

        public Object addToEnvironment(String name, Object value) {
            return environment.put(name, value);
        }

        public Object removeFromEnvironment(String name) {
            return environment.remove(name);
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
            Object obj = bound(name);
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

        /**
         * The object bound to the name as it is stored, a Reference still in its holder, so that
         * the lookup makes its object with this context's environment.
         */
        Object bound(Name name) throws NamingException {
            Object context = name.size() > 1 ? super.lookup(name.getPrefix(1)) : null;
            return context instanceof SharedContext ? ((SharedContext) context).bound(name.getSuffix(1)) : super.lookup(name);
        }

        public NamingEnumeration list(Name name) throws NamingException {
            return entries(name, false);
        }

        public NamingEnumeration listBindings(Name name) throws NamingException {
            return entries(name, true);
        }

        /**
         * The entries of the named context: a Reference is listed under the class name of its
         * object, and bound to the object that its lookup gives.
         */
        private NamingEnumeration entries(Name name, boolean objects) throws NamingException {
            Object context = name.isEmpty() ? this : bound(name);
            if (!(context instanceof SharedContext)) {
                return objects ? super.listBindings(name) : super.list(name);
            }
            Map entries = new HashMap();
            for (NamingEnumeration e = ((SharedContext) context).stored(); e.hasMore();) {
                Binding binding = (Binding) e.next();
                String entry = binding.getName();
                if (objects) {
                    entries.put(entry, new Binding(entry, lookup(((Name) name.clone()).add(entry))));
                } else {
                    Object obj = binding.getObject();
                    entries.put(entry, new NameClassPair(entry, obj instanceof StoredReference
                            ? ((StoredReference) obj).reference.getClassName() : binding.getClassName()));
                }
            }
            // ContextBindings makes a Binding of each value: hand out the values themselves
            return new ContextBindings(entries) {
                public Object nextElement() {
                    return ((Binding) super.nextElement()).getObject();
                }
            };
        }

        private NamingEnumeration stored() throws NamingException {
            return super.listBindings(new CompositeName());
        }

        /**
         * Unbinds the named subcontext from its own parent; MemoryContext empties the first
         * component's context for a longer name.
         */
        public void destroySubcontext(Name name) throws NamingException {
            Object context = super.lookup(name.getPrefix(1));
            if (!(context instanceof Context)) {
                throw new NotContextException(name.getPrefix(1) + " is not a context");
            }
            if (name.size() > 1) {
                ((Context) context).destroySubcontext(name.getSuffix(1));
            } else {
                unbind(name);
            }
        }

        /**
         * Binds the new name to what the old one holds, a Reference as bound, and unbinds the old
         * name; MemoryContext looks the new name up first, and fails while it is unbound.
         */
        public void rename(Name oldName, Name newName) throws NamingException {
            bind(newName, bound(oldName));
            unbind(oldName);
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
