/*
 * Elapsed time is formatted as hours:minutes:seconds without wrapping at a day: 90061000 ms gives
 * 25:01:01.
 */
package com.valvatix.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EventTest {

	@Test
	void elapsedTimeIsADuration() {
		assertEquals("25:01:01", new Event(Event.END, "", "", (25 * 3600 + 61) * 1000).getElapsedTimeAsString());
	}
}
