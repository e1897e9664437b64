/*
 * Exercises the naming service behind a default InitialContext. Every new InitialContext sees the
 * same bindings, and java: names resolve to java:comp contexts set per thread or for clients.
 * Bound JMS destinations, mail session configs and References come back through object factories,
 * and each context keeps its own environment. Bindings outlive the InitialContext that made them,
 * so each test uses its own top-level names.
 */
package com.obnefen.eas.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obnefen.eas.jms.QueueFactoryImpl;
import com.obnefen.eas.jms.QueueImpl;
import com.obnefen.eas.jms.TopicImpl;
import com.obnefen.eas.mail.JavaMailSessionConfig;
import com.obnefen.eas.mail.MailSessionObjectFactory;
import com.obnefen.eas.naming.protocol.java.javaURLContextFactory;

/** Runs through a plain InitialContext configured by src/test/resources/jndi.properties. */
class NamingTest {

	/**
	 * Bindings made through one context are seen by a second, and closing the first does not
	 * remove them.
	 */
	@Test
	void namespaceIsSharedWithSubcontexts() throws Exception {
		Context first = new InitialContext();
		first.createSubcontext("naming").createSubcontext("sub");
		first.bind("naming/sub/name", "one");
		Context second = new InitialContext();
		assertEquals("one", second.lookup("naming/sub/name"));
		assertEquals("one", ((Context) second.lookup("naming/sub")).lookup("name"));
		second.rebind("naming/sub/name", "two");
		first.close();
		assertEquals("two", new InitialContext().lookup("naming/sub/name"));
		second.unbind("naming/sub/name");
		assertThrows(NameNotFoundException.class, () -> new InitialContext().lookup("naming/sub/name"));
	}

	/**
	 * A context set with setJavaCompContext wins over the clients' context, both in this thread
	 * and in a thread started after it; with only the clients' context set, a new thread sees that
	 * one.
	 */
	@Test
	void javaNamesResolveToThreadContextThenClients() throws Exception {
		Context root = new InitialContext();
		Context client = root.createSubcontext("client");
		client.createSubcontext("java:comp").bind("who", "client");
		Context thread = root.createSubcontext("thread");
		thread.createSubcontext("java:comp").bind("who", "thread");
		javaURLContextFactory.setClientsJavaCompContext(client);
		try {
			assertEquals("client", lookupInNewThread("java:comp/who"));
			javaURLContextFactory.setJavaCompContext(thread);
			assertEquals("thread", new InitialContext().lookup("java:comp/who"));
			assertEquals("thread", lookupInNewThread("java:comp/who"));
		} finally {
			// Both are reset in finally so other tests in the same JVM do not resolve java:comp to
			// these contexts.
			javaURLContextFactory.setJavaCompContext(null);
			javaURLContextFactory.setClientsJavaCompContext(null);
		}
	}

	/**
	 * Looks the name up on a new thread and returns either the result or the NamingException as a
	 * value, so a failed lookup shows up in the caller's assertEquals. join comes before get, so
	 * the value is already set when it is read.
	 */
	static Object lookupInNewThread(String name) throws Exception {
		AtomicReference<Object> result = new AtomicReference<>();
		Thread t = new Thread(() -> {
			try {
				result.set(new InitialContext().lookup(name));
			} catch (NamingException e) {
				result.set(e);
			}
		});
		t.start();
		t.join();
		return result.get();
	}

	@Test
	void destinationsComeBackThroughTheirFactories() throws Exception {
		Context ctx = new InitialContext();
		QueueImpl queue = new QueueImpl("orders");
		TopicImpl topic = new TopicImpl("news");
		ctx.bind("naming-queue", queue);
		ctx.bind("naming-topic", topic);
		Object q = new InitialContext().lookup("naming-queue");
		Object t = new InitialContext().lookup("naming-topic");
		// The destinations compare equal but are not the same instance, so lookup builds new
		// objects rather than returning the bound ones.
		assertEquals(queue, q);
		assertNotSame(queue, q);
		assertEquals(topic, t);
		assertNotSame(topic, t);
		// Temporary destinations, made with true as the second constructor argument, are refused
		// at bind with a NamingException.
		assertThrows(NamingException.class, () -> ctx.bind("naming-temp", new QueueImpl("temp", true)));
		assertThrows(NamingException.class, () -> ctx.bind("naming-temp", new TopicImpl("temp", true)));
	}

	@Test
	void mailSessionSendsThroughLocalSmtpServer() throws Exception {
		// Port 0 lets the SMTP server pick a free port; the transport later connects to the port
		// actually chosen.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			// The looked-up Session takes mail.user, mail.from and mail.host from the config's
			// three arguments, in that order.
			new InitialContext().bind("naming-mail", new JavaMailSessionConfig("sender", "sender@example.org", "127.0.0.1"));
			Session session = (Session) new InitialContext().lookup("naming-mail");
			assertEquals("sender@example.org", session.getProperty("mail.from"));
			assertEquals("sender", session.getProperty("mail.user"));
			assertEquals("127.0.0.1", session.getProperty("mail.host"));

			MimeMessage message = new MimeMessage(session);
			// With no argument, setFrom takes the sender from the session's mail.from property.
			message.setFrom();
			message.setRecipient(Message.RecipientType.TO, new InternetAddress("to@example.org"));
			message.setSubject("hello");
			message.setText("body");
			try (Transport transport = session.getTransport("smtp")) {
				// Null user and password connect without authentication.
				transport.connect(session.getProperty("mail.host"), smtp.getSmtp().getPort(), null, null);
				transport.sendMessage(message, message.getAllRecipients());
			}
			// Waits up to 5000 ms for exactly one incoming message.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage received = smtp.getReceivedMessages()[0];
			assertEquals("hello", received.getSubject());
			assertEquals("sender@example.org", received.getFrom()[0].toString());
		} finally {
			smtp.stop();
		}
	}

	@Test
	void referenceWithoutFittingFactoryComesBackAsBound() throws Exception {
		// A factory class that cannot be loaded leaves the Reference as the lookup result, whether
		// it is reached by a compound name or through the subcontext.
		Reference missing = new Reference("org.example.Thing", "org.example.NoSuchFactory", null);
		Reference other = new Reference("java.lang.String", MailSessionObjectFactory.class.getName(), null);
		other.add(new StringRefAddr("mail.host", "127.0.0.1"));
		Context ctx = new InitialContext();
		ctx.createSubcontext("naming-refs");
		ctx.bind("naming-refs/missing", missing);
		ctx.bind("naming-refs/other", other);
		assertEquals(missing, new InitialContext().lookup("naming-refs/missing"));
		assertEquals(missing, ((Context) new InitialContext().lookup("naming-refs")).lookup("missing"));
		// The mail session factory is given a Reference of class java.lang.String here, and lookup
		// returns its null result instead of the Reference.
		assertNull(new InitialContext().lookup("naming-refs/other"));
	}

	@Test
	void listingShowsReferencesAsTheirObjects() throws Exception {
		Context ctx = new InitialContext();
		ctx.createSubcontext("naming-list");
		QueueImpl queue = new QueueImpl("listed");
		ctx.bind("naming-list/q", queue);
		ctx.bind("naming-list/s", "plain");
		Map<String, Object> names = new HashMap<>();
		// list reports the queue under its Reference's class name, so it is stored as a Reference;
		// listBindings gives back an equal queue object.
		for (NamingEnumeration<NameClassPair> e = ctx.list("naming-list"); e.hasMore();) {
			NameClassPair pair = e.next();
			names.put(pair.getName(), pair.getClassName());
		}
		assertEquals(Map.of("q", queue.getReference().getClassName(), "s", String.class.getName()), names);
		Map<String, Object> objects = new HashMap<>();
		for (NamingEnumeration<Binding> e = ctx.listBindings("naming-list"); e.hasMore();) {
			Binding binding = e.next();
			objects.put(binding.getName(), binding.getObject());
		}
		assertEquals(Map.of("q", queue, "s", "plain"), objects);
	}

	@Test
	void destroySubcontextAndRenameChangeOnlyTheNamedBindings() throws Exception {
		Context ctx = new InitialContext();
		ctx.createSubcontext("naming-tree");
		ctx.createSubcontext("naming-tree/leaf");
		ctx.createSubcontext("naming-tree/sibling").bind("x", "kept");
		// destroySubcontext removes only leaf; the sibling's binding stays.
		ctx.destroySubcontext("naming-tree/leaf");
		assertThrows(NameNotFoundException.class, () -> ctx.lookup("naming-tree/leaf"));
		assertEquals("kept", ctx.lookup("naming-tree/sibling/x"));
		// rename moves a binding out of a nested context to the top level and removes the old
		// name.
		ctx.rename("naming-tree/sibling/x", "naming-renamed");
		assertEquals("kept", new InitialContext().lookup("naming-renamed"));
		assertThrows(NameNotFoundException.class, () -> ctx.lookup("naming-tree/sibling/x"));
	}

	@Test
	void eachInitialContextHasTheEnvironmentItWasMadeWith() throws Exception {
		Context first = new InitialContext();
		Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.OBJECT_FACTORIES, QueueFactoryImpl.class.getName());
		env.put("x.custom", "yes");
		// The environment passed here names QueueFactoryImpl as an object factory for this context
		// only.
		Context second = new InitialContext(env);
		assertEquals("yes", second.getEnvironment().get("x.custom"));
		// The Reference names no factory class, so it turns into a queue only in a context whose
		// environment lists one.
		Reference bare = new Reference(QueueImpl.class.getName(), new StringRefAddr("queue", "bare"));
		first.bind("naming-bare", bare);
		assertEquals(new QueueImpl("bare"), second.lookup("naming-bare"));
		// first lacks that factory, so it returns the bare Reference.
		assertEquals(bare, first.lookup("naming-bare"));
		// Changes to second's environment do not reach first.
		second.addToEnvironment("x.added", "1");
		assertNull(first.getEnvironment().get("x.added"));
		assertNull(first.getEnvironment().get("x.custom"));
	}
}
