/*
 * Runs the injector in listener mode (-l) against a fresh shared data server and one VU listener
 * process for each test. Setup order matters. The server comes first, since the other two get its
 * address in SDSERVER. The listener must print "registered" before the injector starts. Setup then
 * waits until availableSessions reads "1". Every started process is added to processes, so stop
 * closes all of them, including those started before a failed setup step.
 */
package com.valvatix.injector;

import static com.valvatix.injector.InjectorProcess.request;
import static com.valvatix.injector.InjectorProcess.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.SharedData;
import com.valvatix.messaging.SharedDataImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The injector with -l, starting engines through a VU listener found in the shared data server. */
class VUListenerModeTest {
	private final List<InjectorProcess> processes = new ArrayList<>();
	private InjectorProcess injector;
	private InjectorProcess listener;
	private SharedData sharedData;

	@BeforeEach
	void start() throws Exception {
		InjectorProcess server = SharedDataImplTest.startServer();
		processes.add(server);
		Map<String, String> env = Map.of("SDSERVER", "localhost:" + server.port);
		sharedData = new SharedDataImpl("localhost", server.port);
		sharedData.setInt("PortMapReadInterval", 1);

		int listenerPort = InjectorProcess.freePort();
		listener = InjectorProcess.stub("VUListener.java", env, listenerPort, "0", Integer.toString(listenerPort));
		processes.add(listener);
		assertTrue(listener.awaitOutput("registered", 30000), listener.output());
		injector = InjectorProcess.start(env, List.of(), "-l");
		processes.add(injector);
		// Polls up to 100 times at 200 ms, about 20 seconds.
		for (int i = 0; i < 100 && !hasValue("availableSessions", "1"); i++)
			Thread.sleep(200);
		assertTrue(hasValue("availableSessions", "1"));
	}

	/**
	 * Uses a wait of 0, and any exception, such as an absent key, counts as "not yet".
	 */
	private boolean hasValue(String key, String value) {
		try {
			return value.equals(sharedData.get(key, 0));
		}
		catch (Exception e) {
			return false;
		}
	}

	@AfterEach
	void stop() throws Exception {
		for (InjectorProcess process : processes)
			process.close();
	}

	/** The message that the reply gives each key, accepted or failed. */
	private Map<String, String> startEngines(String... keys) throws Exception {
		// Each key gets its own free port, an empty environment and the arguments "-group key".
		// substring(2) drops a two-character result prefix, so "f:x" becomes "x".
		Message request = request('o', keys.length);
		for (String key : keys)
			EngineTest.appendNative(request, InjectorProcess.freePort(), key, Map.of(), "-group", key);
		Map<String, String> results = EngineTest.startEngines(injector, keys.length, request);
		results.replaceAll((key, result) -> result.substring(2));
		return results;
	}

	@Test
	void startMonitorAndStopThroughListener() throws Exception {
		assertEquals("CONT Started SessionID 0 on port " + listener.port, startEngines("viaListener").get("viaListener"));
		// Session 0 is recorded under key "0" as "-" followed by the listener's port.
		assertEquals("-" + listener.port, sharedData.get("0", 0));
		// The engine is taken as the listener's first child process, so the test can later wait
		// for it to exit.
		ProcessHandle engine = listener.process.descendants().findFirst().orElseThrow();
		// Polls every 300 ms for up to 30 s until the group appears.
		new MonitorReader(injector, 300).until(m -> m.vus.containsKey("viaListener"), 30000).close();
		Thread.sleep(5500); // past a check of the process list, which must keep the running engine

		// The 'l' call with count 1 and the group name must be accepted, and the engine process
		// must then exit within 30 s.
		assertEquals("A", result(injector.call(request('l', 1, "viaListener"))));
		engine.onExit().get(30, TimeUnit.SECONDS);
	}

	@Test
	void injectorRetriesUntilTheSharedDataServerAnswers() throws Exception {
		// Nothing listens on this port at first, so the injector must log a retry. The server is
		// then started on that same port, and the injector must connect within 30 s.
		int port = InjectorProcess.freePort();
		try (InjectorProcess early = InjectorProcess.start(Map.of("SDSERVER", "localhost:" + port), List.of(), "-l")) {
			assertTrue(early.awaitOutput("Retrying in 10 seconds", 30000), early.output());
			assertFalse(early.output().contains("Connected to the shared data server"));
			try (InjectorProcess server = InjectorProcess.stub("SharedDataServer.java", Map.of(), port, Integer.toString(port))) {
				assertTrue(early.awaitOutput("Connected to the shared data server", 30000), early.output());
			}
		}
	}

	@Test
	void moreEnginesThanListeners() throws Exception {
		// Only one session is available, so the second engine must fail.
		Map<String, String> results = startEngines("first", "extra");
		assertTrue(results.get("first").startsWith("CONT Started"));
		assertEquals("FAIL No available VUListener", results.get("extra"));
	}
}
