/*
 * Checks that GroupData sums the transaction data of two engines for the same name, and that
 * writing the sum into a message several times leaves the stored data unchanged.
 */
package com.valvatix.injector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valvatix.messaging.Message;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GroupDataTest {

	/** The message as its receiver reads it. */
	private static Message incoming(Message message) {
		Message read = new Message();
		// The receiver's view skips the first 8 bytes of the sender's buffer, and the length is
		// cut by the same 8.
		read.setInBuffer(Arrays.copyOfRange(message.getOutBuffer(), 8, message.getOutBufferLength()), message.getOutBufferLength() - 8);
		return read;
	}

	/** A MetricData of one transaction with this duration, read as EngineMonitor reads it. */
	private static MetricData transaction(long duration) throws Exception {
		Message message = new Message();
		// Eight values in the order MetricData.read expects; transaction(100) writes 1, 100, 0, 0,
		// 100, 100, 1, 100.
		for (long value : new long[] { 1, duration, 0, 0, duration, duration, 1, duration })
			message.appendInt(value);
		MetricData data = new MetricData();
		data.read(incoming(message));
		return data;
	}

	@Test
	void sumOfEnginesLeavesTheirDataUnchanged() throws Exception {
		GroupData group = new GroupData();
		group.addTransactionData(41001, "login", transaction(100));
		group.addTransactionData(41002, "login", transaction(300));
		// Three polls must give the same figures; a sum that changed the engines' own data would
		// grow from one poll to the next.
		for (int poll = 0; poll < 3; poll++) {
			Message message = new Message();
			group.getTransactions().appendToMessage(message);
			Message read = incoming(message);
			assertEquals(1, read.getInt());
			assertEquals("login", read.getString());
			assertEquals(2, read.getInt());
			// 400 is 100 + 300; the two values skipped next are not checked, and the following two
			// are the separate durations 100 and 300.
			assertEquals(400, read.getInt());
			read.getInt();
			read.getInt();
			assertEquals(100, read.getInt());
			assertEquals(300, read.getInt());
			assertEquals(2, read.getInt());
		}
	}
}
