/*
 * Starts a CORBA naming service on a free loopback port and gives it a two-level tree: the root
 * holds "child", and "child" holds "leaf". A client ORB is bound as java:comp/ORB through the
 * java: URL context factory. The tests resolve corbaloc, corbaname and iiop names, both through
 * InitialContext and through URL connections, and tell which naming context came back by listing
 * the names bound in it. start must run before any test and stop after all of them, because the
 * ORBs and the port are shared statics.
 */
package com.obnefen.eas.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;
import com.obnefen.eas.naming.protocol.java.javaURLContextFactory;

/** CORBA names looked up through InitialContext and URLs, against a naming service on 127.0.0.1. */
class CorbaTest {

	/**
	 * Hosts the transient name service; it listens on port at 127.0.0.1.
	 */
	static ORB server;
	/**
	 * Bound as java:comp/ORB in the context installed by start.
	 */
	static ORB client;
	/**
	 * Picked once in start and used to build every corbaloc, corbaname and iiop name.
	 */
	static int port;

	/**
	 * Both ORBs use the same implementation classes; start adds port and host settings to the
	 * server's copy only.
	 */
	static Properties orbProperties() {
		Properties p = new Properties();
		p.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
		p.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.ee.impl.orb.ORBSingleton");
		return p;
	}

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
		// The JDK looks up URL handlers as <package>.<protocol>.Handler under these packages, so
		// this must be set before the first corbaname, corbaloc or iiop URL is built.
		System.setProperty("java.protocol.handler.pkgs", "com.obnefen.eas.naming.protocol");
		// The socket on port 0 exists only to learn a free port number; it closes at once so the
		// server ORB can bind that port as its persistent port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Properties p = orbProperties();
		p.put("com.sun.corba.ee.POA.ORBPersistentServerPort", String.valueOf(port));
		p.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
		server = ORB.init(new String[0], p);
		// The transient service's initial context becomes the root; binding "child" under it and
		// "leaf" under child gives names() results of "child" for the root and "leaf" for child.
		NamingContextExt root = NamingContextExtHelper.narrow(
				new TransientNameService((com.sun.corba.ee.spi.orb.ORB) server).initialNamingContext());
		root.bind_new_context(root.to_name("child")).bind_new_context(root.to_name("leaf"));

		client = ORB.init(new String[0], orbProperties());
		// The java:comp subcontext holding the client ORB is installed process-wide by
		// setJavaCompContext.
		Context comp = new InitialContext().createSubcontext("corba-comp");
		comp.createSubcontext("java:comp").bind("ORB", client);
		javaURLContextFactory.setJavaCompContext(comp);
	}

	@AfterAll
	static void stop() {
		// The java:comp context is cleared before the ORB it holds is destroyed.
		javaURLContextFactory.setJavaCompContext(null);
		client.destroy();
		server.destroy();
	}

	/**
	 * Narrows the object to a naming context, lists at most 10 bindings and joins the first
	 * component id of each; the root yields "child" and child yields "leaf".
	 */
	static String names(Object obj) {
		BindingListHolder list = new BindingListHolder();
		NamingContextExtHelper.narrow((org.omg.CORBA.Object) obj).list(10, list, new BindingIteratorHolder());
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.value.length; i++) {
			names.append(list.value[i].binding_name[0].id);
		}
		return names.toString();
	}

	@Test
	void corbaNamesResolveThroughInitialContext() throws Exception {
		// corbaloc with /NameService names the root itself, so it lists "child"; corbaname with
		// #child and iiop with /child both reach child, so they list "leaf".
		assertEquals("child", names(new InitialContext().lookup("corbaloc:iiop:127.0.0.1:" + port + "/NameService")));
		assertEquals("leaf", names(new InitialContext().lookup("corbaname:iiop:127.0.0.1:" + port + "#child")));
		assertEquals("leaf", names(new InitialContext().lookup("iiop://127.0.0.1:" + port + "/child")));
	}

	@Test
	void corbaUrlsGiveTheirObject() throws Exception {
		assertEquals("leaf", names(new URL("corbaname:iiop:127.0.0.1:" + port + "#child").openConnection().getContent()));
		assertEquals("child", names(new URL("corbaloc:iiop:127.0.0.1:" + port + "/NameService").openConnection().getContent()));
		assertEquals("leaf", names(new URL("iiop://127.0.0.1:" + port + "/child").openConnection().getContent()));
		// Through a URL connection, an unbound name fails as an IOException, not a
		// NamingException.
		assertThrows(IOException.class, () -> new URL("corbaname:iiop:127.0.0.1:" + port + "#missing").openConnection().getContent());
	}

	@Test
	void unboundNameFailsAndOnlyLookupIsSupported() throws Exception {
		NamingException ex = assertThrows(NamingException.class,
				() -> new InitialContext().lookup("corbaname:iiop:127.0.0.1:" + port + "#missing"));
		// The NamingException carries the underlying failure as its root cause.
		assertTrue(ex.getRootCause() != null);
		// These URL names are lookup-only: bind is refused with OperationNotSupportedException.
		assertThrows(OperationNotSupportedException.class, () -> new InitialContext().bind("corbaloc:iiop:127.0.0.1:" + port + "/x", "x"));
	}
}
