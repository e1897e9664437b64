/*
 * Binds JNDI References for queue and topic connection factories, looks them up through the
 * initial context, and sends a message through each one to a broker, then reads it back. Queues
 * and topics are bound directly as QueueImpl and TopicImpl objects. Each messaging test loops over
 * two factory classes, and both must build working connection factories from the same kind of
 * reference. A reference without brokerURL must fail at lookup with a message naming the missing
 * address.
 */
package com.obnefen.eas.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.jupiter.api.Test;

/** Connection factories and destinations looked up through the server's initial context. */
class ConnectionFactoryTest {

	/**
	 * Every reference with an address points at this one broker URL, so both factory classes reach
	 * the same broker.
	 */
	static final String BROKER = "vm://jmstest?broker.persistent=false&broker.useJmx=false";

	static Object lookup(String name, String className, Class factory, boolean withAddress) throws NamingException {
		Reference ref = new Reference(className, factory.getName(), null);
		// withAddress false leaves brokerURL out, which the failure test relies on.
		if (withAddress) {
			ref.add(new StringRefAddr("brokerURL", BROKER));
		}
		Context ctx = new InitialContext();
		ctx.rebind(name, ref);
		return new InitialContext().lookup(name);
	}

	@Test
	void queueMessageIsReceivedThroughBothFactories() throws Exception {
		new InitialContext().rebind("jms-orders", new QueueImpl("orders"));
		Class[] factories = { QueueConnectionFactoryImplFactory.class, ZFactory.class };
		for (Class factory : factories) {
			// Each factory class gets its own name, built from its simple name, so the two
			// bindings don't replace each other.
			QueueConnectionFactory qcf = (QueueConnectionFactory) lookup("jms-qcf-" + factory.getSimpleName(),
					"javax.jms.QueueConnectionFactory", factory, true);
			Queue queue = (Queue) new InitialContext().lookup("jms-orders");
			QueueConnection connection = qcf.createQueueConnection();
			try {
				// start is needed before the connection delivers any message to receive.
				connection.start();
				QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
				session.createSender(queue).send(session.createTextMessage("order " + factory.getSimpleName()));
				// receive waits at most 5000 ms for the message just sent to the same queue.
				TextMessage received = (TextMessage) session.createReceiver(queue).receive(5000);
				assertEquals("order " + factory.getSimpleName(), received.getText());
			} finally {
				connection.close();
			}
		}
	}

	@Test
	void topicMessageReachesSubscriberThroughBothFactories() throws Exception {
		new InitialContext().rebind("jms-news", new TopicImpl("news"));
		Class[] factories = { TopicConnectionFactoryImplFactory.class, YFactory.class };
		for (Class factory : factories) {
			TopicConnectionFactory tcf = (TopicConnectionFactory) lookup("jms-tcf-" + factory.getSimpleName(),
					"javax.jms.TopicConnectionFactory", factory, true);
			Topic topic = (Topic) new InitialContext().lookup("jms-news");
			TopicConnection connection = tcf.createTopicConnection();
			try {
				connection.start();
				TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
				// The subscriber is created before publishing, because a non-durable subscriber
				// only gets messages published while it exists.
				TopicSubscriber subscriber = session.createSubscriber(topic);
				session.createPublisher(topic).publish(session.createTextMessage("news " + factory.getSimpleName()));
				TextMessage received = (TextMessage) subscriber.receive(5000);
				assertEquals("news " + factory.getSimpleName(), received.getText());
			} finally {
				connection.close();
			}
		}
	}

	@Test
	void referenceWithoutBrokerAddressFails() {
		NamingException ex = assertThrows(NamingException.class,
				() -> lookup("jms-nobroker", "javax.jms.QueueConnectionFactory", QueueConnectionFactoryImplFactory.class, false));
		// The message must name the missing brokerURL address.
		assertTrue(ex.getMessage().contains("no brokerURL address"), ex.getMessage());
	}
}
