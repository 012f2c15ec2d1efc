/*
 * Checks call s, which stops functional test tool instances on a range of ports, and call y, which
 * requests a license. Each instance is a stub process listening on its own port.
 * assertStopQuitsInstances finds a free run of ports, starts instances on the first of them, sends
 * the range in a given textual form and waits for every instance to exit. The license test runs
 * against a stub tool home that refuses, and against an empty directory that has no tool
 * installed.
 */
package com.valvatix.injector;

import static com.valvatix.injector.InjectorProcess.request;
import static com.valvatix.injector.InjectorProcess.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stop instances (s) and license (y) of the functional test tool, with the stand-ins in stubs/. */
class FunctionalToolTest extends InjectorTestCase {
	/** The first of count consecutive free ports. */
	private static int freePorts(int count) {
		Random random = new Random();
		while (true) {
			// The base is drawn from 20000–49999; each port in the run is bound and released, and
			// any bind failure starts over with a new base.
			int base = 20000 + random.nextInt(30000);
			try {
				for (int port = base; port < base + count; port++)
					new ServerSocket(port).close();
				return base;
			}
			catch (IOException e) {
			}
		}
	}

	private static List<InjectorProcess> startInstances(int base, int count) throws Exception {
		List<InjectorProcess> instances = new ArrayList<>();
		for (int port = base; port < base + count; port++) {
			InjectorProcess instance = InjectorProcess.stub("FunctionalToolInstance.java", Map.of(), port, Integer.toString(port));
			// Each instance must print its banner before the next starts, so the stop call only
			// runs against listening instances.
			assertTrue(instance.awaitOutput("Functional tool instance on port", 30000), instance.output());
			instances.add(instance);
		}
		return instances;
	}

	/** Starts instances on the first ports of a free range, stops the range, and checks that they quit. */
	private static void assertStopQuitsInstances(int ports, int started, IntFunction<String> range) throws Exception {
		int base = freePorts(ports);
		List<InjectorProcess> instances = startInstances(base, started);
		try {
			// The range text is built from the base found, and the call must answer A before the
			// instances are checked.
			assertEquals("A", result(injector.call(request('s', range.apply(base)))));
			for (InjectorProcess instance : instances)
				assertTrue(instance.process.waitFor(10, TimeUnit.SECONDS));
		}
		finally {
			for (InjectorProcess instance : instances)
				instance.close();
		}
	}

	@Test
	void stopInstancesQuitsEveryPortInRange() throws Exception {
		// A dash range covering three ports, each with an instance.
		assertStopQuitsInstances(3, 3, base -> base + "-" + (base + 2));
	}

	@Test
	void stopInstancesAnswersWhenAPortHasNone() throws Exception {
		// A comma list of two ports where only the first has an instance; the call must still
		// answer A.
		assertStopQuitsInstances(2, 1, base -> base + "," + (base + 1));
	}

	@Test
	void licenseIsRefused(@TempDir Path empty) throws Exception {
		String home = InjectorProcess.stubPath("functional-tool");
		// Call y with tool home, user, key and license server; the stub in functional-tool
		// refuses, and the reply is a fail carrying the refusal text.
		String refused = result(injector.call(request('y', home, "tester", "ANY-KEY", "localhost")));
		assertTrue(refused.startsWith("f:") && refused.endsWith(": Licence refused for user tester by licence server localhost"), refused);

		// An empty directory as tool home must give a not-installed fail that names that
		// directory.
		String missing = result(injector.call(request('y', empty.toString(), "tester", "ANY-KEY", "localhost")));
		assertTrue(missing.contains(" is not installed at " + empty), missing);
	}
}
