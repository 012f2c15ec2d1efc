/*
 * Checks CommandLineArgumentsParser with the injector's -p, -l and -s options plus an optional
 * required -f. An option with a default is optional; -f has none, so it must be given. Boolean
 * options are flags with no value, while -p takes the next argument as an Integer. Parse errors
 * throw IllegalArgumentException, and the tests pin the exact message for a stray word, a missing
 * value, a wrong type and a missing required option.
 */
package com.valvatix.util.commandLineArgumentsParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CommandLineArgumentsParserTest {

	/** The injector's own options, plus one required option. */
	private static CommandLineArgumentsParser parse(boolean withRequired, String... args) {
		CommandLineArgumentsDescriptions descriptions = new CommandLineArgumentsDescriptions();
		descriptions.addDescription("-p", Integer.class, 39000);
		descriptions.addDescription("-l", Boolean.class, false);
		descriptions.addDescription("-s", Boolean.class, false);
		if (withRequired)
			descriptions.addDescription("-f", String.class);
		return new CommandLineArgumentsParser(args, descriptions);
	}

	@Test
	void defaultsFlagsAndTypedValues() {
		CommandLineArgumentsParser defaults = parse(false);
		assertEquals(39000, defaults.getArgument("-p"));
		assertEquals(false, defaults.getArgument("-l"));

		// Options may come in any order, and -s, left out, keeps its default false.
		CommandLineArgumentsParser given = parse(false, "-l", "-p", "41000");
		assertEquals(41000, given.getArgument("-p"));
		assertEquals(true, given.getArgument("-l"));
		assertEquals(false, given.getArgument("-s"));
	}

	@Test
	void errors() {
		// Each case parses on its own, so the order in which Map.of yields them does not matter.
		Map<String, String[]> cases = Map.of(
				"Unexpected argument: stray", new String[] { "stray" },
				"Missing argument's value part for -p", new String[] { "-l", "-p" },
				"Expected type java.lang.Integer did not match argument provided: -p", new String[] { "-p", "abc" });
		cases.forEach((message, args) -> assertEquals(message,
				assertThrows(IllegalArgumentException.class, () -> parse(false, args)).getMessage()));
		assertEquals("Expected argument -f",
				assertThrows(IllegalArgumentException.class, () -> parse(true, "-l", "-s")).getMessage());
	}
}
