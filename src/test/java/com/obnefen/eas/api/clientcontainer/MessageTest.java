/*
 * Checks the client-container message types. The tests cover how a Message parses and keeps its
 * receivers, when it counts as a broadcast, how a MessageEvent hands it to a listener, and how
 * ApplicationClientStat prints its last-active time both raw and through a date format.
 */
package com.obnefen.eas.api.clientcontainer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class MessageTest {

	@Test
	void receiversAreTrimmedAndDeduplicated() {
		// The receiver text "a, b,,a" is expected to give just a and b, with spaces trimmed, the
		// empty entry dropped and the repeated a kept once; order isn't asserted, hence the sort.
		Message m = new Message(Message.NON_SYSTEM_MESSAGE, "s", "b", "a, b,,a");
		String[] receivers = m.getReceivers();
		Arrays.sort(receivers);
		assertArrayEquals(new String[] { "a", "b" }, receivers);
		assertFalse(m.isBroadcastMessage());
		assertTrue(m.isClientReceiver("b"));
		// Receiver names match case-sensitively.
		assertFalse(m.isClientReceiver("B"));
	}

	@Test
	void messageWithoutReceiversIsBroadcastUntilOneIsAdded() {
		// Built without receivers, a system message counts as a broadcast, yet isClientReceiver
		// stays false for any name until a receiver is added.
		Message m = new Message(Message.SYSTEM_MESSAGE, Message.STOP_CLIENT_MESSAGE);
		assertTrue(m.isBroadcastMessage());
		assertFalse(m.isClientReceiver("a"));
		m.addReceiver("a");
		assertFalse(m.isBroadcastMessage());
		assertTrue(m.isClientReceiver("a"));
	}

	@Test
	void eventCarriesMessageToListener() {
		Message m = new Message(false, "hello");
		Message[] received = new Message[1];
		// Written as a lambda, so the listener type must keep a single abstract method.
		ObnefenAppClientMessageListener listener = event -> received[0] = event.getMessage();
		listener.newMessage(new MessageEvent(this, m));
		assertSame(m, received[0]);
	}

	@Test
	void clientStatFormatting() {
		ApplicationClientStat stat = new ApplicationClientStat("client");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// -1 means no activity yet: toString prints it raw, and toString with a format prints
		// Inactive.
		assertEquals("client (-1)", stat.toString());
		assertEquals("client (Inactive)", stat.toString(format));
		// 86,400,000 ms is one day after the epoch, which the UTC format shows as 1970-01-02
		// 00:00; the fixed time zone gives the same text on any machine.
		stat.setLastActiveTimestamp(86_400_000L);
		assertEquals("client (86400000)", stat.toString());
		assertEquals("client (1970-01-02 00:00)", stat.toString(format));
	}
}
