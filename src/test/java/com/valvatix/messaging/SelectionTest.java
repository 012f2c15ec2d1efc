/*
 * Tests Selection, which parses comma lists with dash ranges. getLength counts members, and
 * convertToString joins runs of consecutive members back into ranges. union, remove and addMember
 * change the members and keep min, max and the length in step. Repeated adds and removes count
 * each member once. compareTo orders selections and rejects any other type.
 */
package com.valvatix.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SelectionTest {

	@Test
	void listsAndRanges() {
		// "1,3,5-7" holds 1, 3, 5, 6 and 7, so its length is 5.
		Selection selection = new Selection("1,3,5-7");
		assertEquals(5, selection.getLength());
		for (int member : new int[] { 1, 3, 5, 6, 7 })
			assertTrue(selection.contains(member));
		for (int other : new int[] { 0, 2, 4, 8 })
			assertFalse(selection.contains(other));
		assertEquals("1,3,5-7", selection.convertToString());
	}

	@Test
	void unionAndRemove() {
		Selection selection = new Selection("1,3,5-7");
		// 9-10 adds two members, making 7. It stays a separate range because 8 is not a member.
		selection.union("9-10");
		assertEquals("1,3,5-7,9-10", selection.convertToString());
		assertEquals(7, selection.getLength());
		// Removing 5 and 6 leaves 1, 3, 7, 9 and 10, so the length is 5. Removing 0-2 reaches 0,
		// below the minimum 1, and throws.
		selection.remove(new Selection("5-6"));
		assertEquals("1,3,7,9-10", selection.convertToString());
		assertEquals(5, selection.getLength());
		assertThrows(IndexOutOfBoundsException.class, () -> selection.remove(new Selection("0-2")));
	}

	@Test
	void addMemberOutsideRange() {
		Selection selection = new Selection("5-7");
		// Members outside 5-7 move min to 2 and max to 10, and the length goes from 3 to 5.
		selection.addMember(2);
		selection.addMember(10);
		assertEquals("2,5-7,10", selection.convertToString());
		assertEquals(2, selection.getMin());
		assertEquals(10, selection.getMax());
		assertEquals(5, selection.getLength());
	}

	@Test
	void lengthCountsEachMemberOnce() {
		Selection selection = new Selection("1-3");
		// Adding existing members leaves the length at 3, and the second removeMember(2) changes
		// nothing.
		selection.addMember(2);
		selection.addRange(1, 3, 1);
		assertEquals(3, selection.getLength());
		selection.removeMember(2);
		selection.removeMember(2);
		assertEquals(2, selection.getLength());
	}

	@Test
	void compareTo() {
		assertEquals(0, new Selection("1-3").compareTo(new Selection("1-3")));
		// 1-3 compared with 1-4 gives a positive result, and 1,3 compared with 1-3 gives a
		// negative one.
		assertTrue(new Selection("1-3").compareTo(new Selection("1-4")) > 0);
		assertTrue(new Selection("1,3").compareTo(new Selection("1-3")) < 0);
		assertThrows(IllegalArgumentException.class, () -> new Selection("1").compareTo("1"));
	}
}
