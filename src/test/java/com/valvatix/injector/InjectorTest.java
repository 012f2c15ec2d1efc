/*
 * Checks the injector's basic calls against an injector started by its main: check version (x),
 * ping (q), an unknown call, test completed (c), stop by program name (m) and reset (r). It also
 * checks a bad command line, the Windows service entry points run in this JVM, and SystemMonitor's
 * main run as a child process. Most tests use the shared injector, and reset gets its own process
 * so the shared one is not disturbed.
 */
package com.valvatix.injector;

import static com.valvatix.injector.InjectorProcess.request;
import static com.valvatix.injector.InjectorProcess.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvatix.messaging.Message;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The injector's basic calls, as a controller makes them to an injector started with its main. */
class InjectorTest extends InjectorTestCase {
	@Test
	void checkVersionAnswersProtocolVersion() throws Exception {
		Message reply = injector.call(request('x'));
		assertEquals("A", result(reply));
		// The protocol version answered by check version is 8.
		assertEquals(8, reply.getInt());
	}

	@Test
	void pingReportsFoldersAndMissingRunScript(@TempDir Path dir) throws Exception {
		Path results = dir.resolve("results/new");
		// Ping gets a results folder that does not exist yet, plus the temporary directory as both
		// the transfer folder and the tool home.
		Message reply = injector.call(request('q', results.toString(), dir.toString(), dir.toString()));
		assertEquals("A", result(reply));
		Map<String, String> info = reply.getDictionary();
		assertEquals("Verified", info.get("Test run results repository"));
		assertEquals("Verified", info.get("File transfer repository"));
		// The reported Java version must have major version 17.
		assertEquals("17", info.get("Java Version").split("\\.")[0]);
		// With the empty directory as tool home, one entry must name a path under it that does not
		// exist.
		assertTrue(info.values().stream().anyMatch(v -> v.startsWith(dir.toString()) && v.endsWith("does not exist")), info.toString());

		// With the stub tool home every path is present, so no entry may end in "does not exist".
		Message installed = injector.call(request('q', dir.toString(), dir.toString(), InjectorProcess.stubPath("functional-tool")));
		assertEquals("A", result(installed));
		assertTrue(installed.getDictionary().values().stream().noneMatch(v -> v.endsWith("does not exist")));
	}

	@Test
	void unknownCallFails() throws Exception {
		assertEquals("f:Invalid injector call k", result(injector.call(request('k'))));
	}

	@Test
	void testCompletedWithoutEC2IsAccepted() throws Exception {
		assertEquals("A", result(injector.call(request('c'))));
	}

	@Test
	void stopProcessesByNameKillsThatProgram(@TempDir Path dir) throws Exception {
		// A name from the clock makes the copied program unlikely to share its name with any other
		// process that call m would kill.
		String name = "slp" + (System.nanoTime() % 100000000);
		Path program = Files.copy(Path.of("/bin/sleep"), dir.resolve(name));
		program.toFile().setExecutable(true);
		// The copy of sleep runs for 60 seconds, so only call m can end it within the 10-second
		// wait.
		Process process = new ProcessBuilder(program.toString(), "60").start();
		try {
			assertEquals("A", result(injector.call(request('m', name))));
			assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		}
		finally {
			process.destroy();
		}
	}

	@Test
	void resetAcceptsAndListenerAnswersAgain() throws Exception {
		// After the reset the same process must still be alive and must answer check version on
		// its port again.
		try (InjectorProcess own = InjectorProcess.start()) {
			assertEquals("A", result(own.call(request('r', 65536, 65536, 10000, true, 1000))));
			own.awaitPort();
			assertTrue(own.process.isAlive());
		}
	}

	@Test
	void badCommandLineOpensNoPort() throws Exception {
		// A non-numeric port and an unknown flag must each end the process within 30 seconds with
		// a fatal IllegalArgumentException, before any listener is started.
		for (String[] flags : List.of(new String[] { "-p", "abc" }, new String[] { "-x" })) {
			try (InjectorProcess bad = InjectorProcess.launch(Map.of(), List.of(), flags)) {
				assertTrue(bad.process.waitFor(30, TimeUnit.SECONDS));
				assertTrue(bad.awaitOutput("Fatal error", 5000), bad.output());
				assertTrue(bad.output().contains("IllegalArgumentException"), bad.output());
				assertFalse(bad.output().contains("Starting injector listener"));
			}
		}
	}

	@Test
	void stopWindowsServiceEndsListener() throws Exception {
		int port = InjectorProcess.freePort();
		// The service runs on a thread of this JVM, and client gives only the controller's side
		// for its port.
		Thread service = new Thread(() -> Injector.startWindowsService(new String[] { "-p", Integer.toString(port) }));
		service.start();
		InjectorProcess client = InjectorProcess.client(port);
		client.awaitPort();
		// stopWindowsService must let the service thread return within 30 seconds, after which the
		// port refuses connections.
		Injector.stopWindowsService(null);
		service.join(30000);
		assertFalse(service.isAlive());
		assertThrows(IOException.class, client::connect);
	}

	@Test
	void systemMonitorPrintsFigures() throws Exception {
		// Port 0 is not used by SystemMonitor; the process must exit by itself within a minute
		// after printing its figures.
		List<String> command = List.of(InjectorProcess.JAVA, "-cp", InjectorProcess.CLASS_PATH, SystemMonitor.class.getName());
		try (InjectorProcess monitor = new InjectorProcess(command, Map.of(), 0)) {
			assertTrue(monitor.process.waitFor(60, TimeUnit.SECONDS));
			assertTrue(monitor.awaitOutput("Disk space for disk ", 5000), monitor.output());
			for (String figure : List.of("Available memory: ", "CPU %: ", "Bytes sent: ", "Bytes received: "))
				assertTrue(monitor.output().contains(figure), monitor.output());
		}
	}
}
