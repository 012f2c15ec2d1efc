/*
 * Checks Message encoding. roundTrip writes a message through one MessageStream into bytes and
 * reads it back through another, so each check covers the framing as well as the fields. The tests
 * cover each append with its matching get, read in the same order. A wrong type, a cut buffer or
 * an empty buffer must throw BadValueException. getReturnFromCall must decode accept, retry and
 * fail, and turn a sent exception into a local one.
 */
package com.valvatix.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velraren.exception.BadValueException;
import com.velraren.exception.FCInternalError;
import com.velraren.exception.NoSuchValueException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageTest {

	/** Writes the message through a MessageStream and reads it back from another. */
	static Message roundTrip(Message message) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Each stream is used in only one direction, so the unused side is null.
		new MessageStream(null, new DataOutputStream(bytes)).write(message);
		return new MessageStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null).read();
	}

	@Test
	void everyAppendHasItsGet() throws Exception {
		HashMap<String, String> dictionary = new HashMap<>();
		dictionary.put("clé", "välue");
		// An empty key checks that the dictionary keeps it.
		dictionary.put("", "empty key");
		Message message = new Message();
		message.appendString("héllo wörld ✓ with spaces");
		message.appendInt(-42);
		// 5,000,000,000 is beyond int range, so getInt must return the full long.
		message.appendInt(5_000_000_000L);
		message.appendDouble(3.25);
		message.appendBoolean(true);
		message.appendBoolean(false);
		message.appendChar('z');
		message.appendCall('q');
		message.appendDataDictionary(dictionary);
		message.appendStringList(List.of("a", "b c", ""));

		Message read = roundTrip(message);
		assertEquals("héllo wörld ✓ with spaces", read.getString());
		assertEquals(-42, read.getInt());
		assertEquals(5_000_000_000L, read.getInt());
		assertEquals(3.25, read.getDouble());
		assertTrue(read.getBoolean());
		assertEquals(false, read.getBoolean());
		assertEquals('z', read.getChar());
		assertEquals('q', read.getCall());
		assertEquals(dictionary, read.getDictionary());
		assertEquals(List.of("a", "b c", ""), read.getStringList());
		// Nothing is left after the last get.
		assertEquals(false, read.hasMore());
	}

	@Test
	void wrongTypeOrCutMessageIsBadValue() throws Exception {
		Message message = new Message();
		message.appendString("text");
		Message read = roundTrip(message);
		// Reading a string field as an int throws instead of converting.
		assertThrows(BadValueException.class, read::getInt);

		Message cut = new Message();
		// The buffer ends before the string field it announces is complete.
		cut.setInBuffer("S10 short ".getBytes(), 10);
		assertThrows(BadValueException.class, cut::getString);
		Message empty = new Message();
		empty.setInBuffer(new byte[0], 0);
		assertThrows(BadValueException.class, empty::getInt);
	}

	@Test
	void returnFromCall() throws Exception {
		Message accept = new Message();
		accept.appendAccept();
		Message retry = new Message();
		retry.appendRetry();
		Message fail = new Message();
		fail.appendFailWithReason("no room");
		StringBuffer reason = new StringBuffer();
		// The same reason buffer is reused; only the fail reply fills it.
		assertEquals('A', roundTrip(accept).getReturnFromCall(reason));
		assertEquals('R', roundTrip(retry).getReturnFromCall(reason));
		assertEquals('f', roundTrip(fail).getReturnFromCall(reason));
		assertEquals("no room", reason.toString());

		Message remote = new Message();
		// Code 14 becomes NoSuchValueException, whose message joins the two strings with a space.
		// Code 99 has no mapping and becomes FCInternalError.
		remote.appendException(5, 14, "absent", "key k");
		Exception noValue = assertThrows(NoSuchValueException.class, () -> roundTrip(remote).getReturnFromCall(new StringBuffer()));
		assertEquals("absent key k", noValue.getMessage());
		Message unmapped = new Message();
		unmapped.appendException(5, 99, "odd", "code");
		Exception internal = assertThrows(FCInternalError.class, () -> roundTrip(unmapped).getReturnFromCall(new StringBuffer()));
		assertTrue(internal.getMessage().contains("code = 99"));

		Message corrupt = new Message();
		// A bare int is not a valid return value.
		corrupt.appendInt(1);
		assertThrows(BadValueException.class, () -> roundTrip(corrupt).getReturnFromCall(new StringBuffer()));

		Message read = new Message();
		// A length of 1 makes only the first byte readable, so the second read finds nothing: the
		// given length, not the array size, bounds reading.
		read.setInBuffer("AA".getBytes(), 1);
		assertEquals('A', read.getReturnFromCall(reason));
		assertThrows(BadValueException.class, () -> read.getReturnFromCall(new StringBuffer()));
	}
}
