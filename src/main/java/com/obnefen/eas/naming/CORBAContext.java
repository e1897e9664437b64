package com.obnefen.eas.naming;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.omg.CORBA.ORB;

/**
 * A naming context over an ORB: corbaloc: and corbaname: names are resolved by the ORB itself,
 * iiop://host:port/name names in the naming service at host:port. Only lookups are supported.
 */
public class CORBAContext implements Context {

	private ORB orb;

	public CORBAContext(ORB orb) {
		this.orb = orb;
	}

	public Object lookup(String name) throws NamingException {
		String url = name;
		// Other names pass through unchanged, so corbaloc: and corbaname: URLs reach the ORB
		// exactly as written.
		if (name.startsWith("iiop://")) {
			// The ORB does not take the iiop: scheme: iiop://host:port/name is corbaname::host:port#name
			String rest = name.substring("iiop://".length());
			int slash = rest.indexOf('/');
			url = "corbaname::" + (slash < 0 ? rest : rest.substring(0, slash) + "#" + rest.substring(slash + 1));
		}
		try {
			return orb.string_to_object(url);
		} catch (Exception ex) {
			NamingException nex = new NamingException("cannot resolve " + name);
			nex.setRootCause(ex);
			throw nex;
		}
	}

	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	/**
	 * Made afresh on each call, so its stack trace shows which operation was tried.
	 * OperationNotSupportedException is a NamingException, which every Context method declares.
	 */
	private static NamingException notSupported() {
		return new OperationNotSupportedException("a CORBA URL context only supports lookup");
	}

	public void bind(Name name, Object obj) throws NamingException { throw notSupported(); }

	public void bind(String name, Object obj) throws NamingException { throw notSupported(); }

	public void rebind(Name name, Object obj) throws NamingException { throw notSupported(); }

	public void rebind(String name, Object obj) throws NamingException { throw notSupported(); }

	public void unbind(Name name) throws NamingException { throw notSupported(); }

	public void unbind(String name) throws NamingException { throw notSupported(); }

	public void rename(Name oldName, Name newName) throws NamingException { throw notSupported(); }

	public void rename(String oldName, String newName) throws NamingException { throw notSupported(); }

	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw notSupported(); }

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw notSupported(); }

	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { throw notSupported(); }

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException { throw notSupported(); }

	public void destroySubcontext(Name name) throws NamingException { throw notSupported(); }

	public void destroySubcontext(String name) throws NamingException { throw notSupported(); }

	public Context createSubcontext(Name name) throws NamingException { throw notSupported(); }

	public Context createSubcontext(String name) throws NamingException { throw notSupported(); }

	public Object lookupLink(Name name) throws NamingException { throw notSupported(); }

	public Object lookupLink(String name) throws NamingException { throw notSupported(); }

	public NameParser getNameParser(Name name) throws NamingException { throw notSupported(); }

	public NameParser getNameParser(String name) throws NamingException { throw notSupported(); }

	public Name composeName(Name name, Name prefix) throws NamingException { throw notSupported(); }

	public String composeName(String name, String prefix) throws NamingException { throw notSupported(); }

	/**
	 * Environment changes are refused too; the ORB field is the context's only state.
	 */
	public Object addToEnvironment(String propName, Object propVal) throws NamingException { throw notSupported(); }

	public Object removeFromEnvironment(String propName) throws NamingException { throw notSupported(); }

	public Hashtable<?, ?> getEnvironment() throws NamingException { throw notSupported(); }

	/**
	 * Even close throws, so code that closes every context it gets must catch the NamingException
	 * here.
	 */
	public void close() throws NamingException { throw notSupported(); }

	public String getNameInNamespace() throws NamingException { throw notSupported(); }
}
