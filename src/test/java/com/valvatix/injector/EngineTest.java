/*
 * Drives engine start (call o), monitoring, forwarding (call 0), stop by key (call l) and reset
 * (call r) through the shared injector, using a VU engine stub as the engine program. appendNative
 * and appendJava write one entry each into an o request, startEngines reads the per-key results,
 * and engineProcess turns a handshake into a live process handle. That handle lets the tests
 * inspect or end the engine directly. MonitorReader polls monitoring data until a predicate holds
 * or its timeout passes, and the tests check engine status against EngineInfo.EngineStatus
 * ordinals.
 */
package com.valvatix.injector;

import static com.valvatix.injector.InjectorProcess.CLASS_PATH;
import static com.valvatix.injector.InjectorProcess.request;
import static com.valvatix.injector.InjectorProcess.result;
import static com.valvatix.injector.InjectorProcess.stubPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Start, monitor, forward to and stop VU engines (the stand-in in stubs/VUEngine.java). */
class EngineTest extends InjectorTestCase {
	/** One native-style engine request entry (handler n): program, options, key, environment. */
	static void appendNative(Message m, int port, String key, Map<String, String> env, String... options) throws Exception {
		// Field order is what the injector reads for an n entry: port, program, argument list,
		// key, then environment.
		m.appendCall('n');
		m.appendInt(port);
		m.appendString(InjectorProcess.JAVA);
		// The engine program is this JVM's java, running the stub source with the test class path;
		// the port is passed both in the entry and to the stub as -port.
		List<String> args = new ArrayList<>(List.of("-cp", CLASS_PATH, stubPath("VUEngine.java"), "-port", Integer.toString(port)));
		args.addAll(List.of(options));
		m.appendStringList(args);
		m.appendString(key);
		m.appendDataDictionary(new HashMap<>(env));
	}

	/**
	 * One Java engine request entry (handler s), as JavaEngineInfo reads it. Its class path entry is
	 * relative ("classes"), so it is found only under the -cacheHome that the program arguments name.
	 */
	private static void appendJava(Message m, int port, String key, String... options) throws Exception {
		m.appendCall('s');
		m.appendInt(port);
		// The absolute target directory is where the relative class path entry "classes" must
		// resolve, as startNativeAndJavaEngines checks with target/classes.
		String cacheHome = Path.of("target").toAbsolutePath().toString();
		List<String> args = new ArrayList<>(List.of(stubPath("VUEngine.java"), "-cacheHome", cacheHome, "-port", Integer.toString(port)));
		args.addAll(List.of(options));
		m.appendStringList(args);
		m.appendString(key);
		m.appendDataDictionary(new HashMap<>());
		// After the common fields an s entry also carries the Java home, class path entries, JVM
		// options and system properties; the property engine.kind is expected back as
		// -Dengine.kind=java.
		m.appendString(System.getProperty("java.home"));
		m.appendStringList(List.of("classes"));
		m.appendStringList(List.of("-Xmx256m"));
		m.appendDataDictionary(new HashMap<>(Map.of("engine.kind", "java")));
	}

	/** Sends a start engines request; returns each key's result: "A:handshake" or "f:reason". */
	static Map<String, String> startEngines(InjectorProcess injector, int count, Message request) throws Exception {
		// The reply starts with the entry count, then for each entry the key and its result; only
		// an accepted entry is followed by a handshake string. For example, the result for
		// "native" becomes "A:VUEngine pid 1234 port 41000", while a fail stays "f:reason".
		Message reply = injector.call(request);
		assertEquals(count, reply.getInt());
		Map<String, String> results = new HashMap<>();
		for (int i = 0; i < count; i++) {
			String key = reply.getString();
			String result = result(reply);
			results.put(key, result.equals("A") ? "A:" + reply.getString().trim() : result);
		}
		return results;
	}

	static Map<String, String> startEngine(InjectorProcess injector, int port, String key, String... options) throws Exception {
		// An o request whose count of 1 matches the single entry appended.
		Message request = request('o', 1);
		appendNative(request, port, key, Map.of(), options);
		return startEngines(injector, 1, request);
	}

	static ProcessHandle engineProcess(String handshake) {
		// Takes the first "pid N" in the handshake, so "VUEngine pid 1234 port 41000" gives 1234;
		// orElseThrow fails if no process with that id exists any more.
		Matcher matcher = Pattern.compile("pid (\\d+)").matcher(handshake);
		assertTrue(matcher.find(), handshake);
		return ProcessHandle.of(Long.parseLong(matcher.group(1))).orElseThrow();
	}

	@Test
	void startNativeAndJavaEngines() throws Exception {
		int nativePort = InjectorProcess.freePort();
		int javaPort = InjectorProcess.freePort();
		Message request = request('o', 2);
		// PATH and ENGINE_MARK are both passed in the environment so that the test can see a new
		// variable and a merged one.
		appendNative(request, nativePort, "native", Map.of("PATH", "/opt/engine-bin", "ENGINE_MARK", "set"), "-group", "n");
		appendJava(request, javaPort, "java", "-group", "j");
		Map<String, String> results = startEngines(injector, 2, request);

		assertTrue(results.get("native").matches("A:VUEngine pid \\d+ port " + nativePort), results.toString());
		assertTrue(results.get("java").matches("A:VUEngine pid \\d+ port " + javaPort), results.toString());
		ProcessHandle nativeEngine = engineProcess(results.get("native"));
		ProcessHandle javaEngine = engineProcess(results.get("java"));
		assertTrue(nativeEngine.isAlive() && javaEngine.isAlive());
		// Reads the engine's environment from Linux /proc, where entries are separated by NUL
		// characters, so the NULs around ENGINE_MARK=set match a whole entry.
		String environment = Files.readString(Path.of("/proc", Long.toString(nativeEngine.pid()), "environ"));
		assertTrue(environment.contains("\0ENGINE_MARK=set\0"));
		// The given PATH value must be appended after the inherited one with a colon, not replace
		// it.
		assertTrue(environment.matches("(?s).*\0PATH=[^\0]+:/opt/engine-bin\0.*"));
		// The Java engine's command line must hold the resolved class path, the system property
		// and the JVM option from its entry.
		assertTrue(javaEngine.info().arguments().map(List::of).orElseThrow().containsAll(List.of(
				Path.of("target", "classes").toAbsolutePath().toString(), "-Dengine.kind=java", "-Xmx256m")));
		nativeEngine.destroy();
		javaEngine.destroy();
	}

	@Test
	void engineStartFailures() throws Exception {
		// An o entry of kind t with no further data; the injector must fail it with a message
		// about the missing .NET runtime.
		Message clr = request('o', 1);
		clr.appendCall('t');
		assertTrue(result(injector.call(clr)).endsWith(".NET 4 is not installed"));

		// "-vus many" cannot be parsed as a number by the stub, and its parse error must come back
		// as this key's fail reason.
		Map<String, String> results = startEngine(injector, InjectorProcess.freePort(), "bad", "-vus", "many");
		assertTrue(results.get("bad").startsWith("f:VUEngine: For input string: \"many\""), results.toString());
	}

	@Test
	void monitorCarriesEngineData() throws Exception {
		int port = InjectorProcess.freePort();
		String handshake = startEngine(injector, port, "watched", "-group", "watched", "-vus", "2", "-transaction", "search").get("watched");
		MonitorReader monitor = new MonitorReader(injector, 300);
		// The predicate waits until every kind of data the engine sends has arrived: two VUs in
		// group "watched", at least four search transactions, an event and an alert, a nonzero
		// collector figure, and status 0 for the engine.
		monitor.until(m -> m.vus.getOrDefault("watched", Map.of()).size() == 2
				&& m.transactions.getOrDefault("search", 0L) >= 4
				&& m.events.stream().anyMatch(e -> e.startsWith("watched 1 search"))
				&& m.alerts.contains("VU 1 started")
				&& m.collectors.getOrDefault("engine", Map.of()).getOrDefault("iterations", 0.0) > 0
				&& Integer.valueOf(0).equals(m.engines.get("watched")), 30000);
		assertTrue(monitor.vus.get("watched").get(0)[1] > 0);
		monitor.close();
		engineProcess(handshake).destroy();
	}

	/** Forwards one request of a connection type to the engine; returns the stream for the replies. */
	private static MessageStream forward(int port, int connectionType, String body) throws Exception {
		// A forward connection opens with call 0, the engine's port and a connection type; when a
		// body is given it goes in a second message on the same stream.
		MessageStream stream = injector.connect();
		stream.write(request('0', port, connectionType));
		if (body != null) {
			Message second = new Message();
			second.appendString(body);
			stream.write(second);
		}
		return stream;
	}

	@Test
	void forwardToEngine() throws Exception {
		int port = InjectorProcess.freePort();
		ProcessHandle engine = engineProcess(startEngine(injector, port, "forwarded", "-group", "forwarded", "-vus", "2").get("forwarded"));
		MonitorReader monitor = new MonitorReader(injector, 300).until(m -> m.vus.containsKey("forwarded") && m.vus.get("forwarded").get(0)[1] > 0, 30000);

		// Type 0 answers with A, the command text and a positive number.
		Message command = forward(port, 0, "status").read();
		assertEquals("A", result(command));
		assertEquals("status", command.getString());
		assertTrue(command.getInt() > 0);

		Message log = forward(port, 2, "log").read();
		assertTrue(log.getString().contains("type: End transaction id: login"));

		Message collector = forward(port, 4, "collect").read();
		assertEquals("A", result(collector));
		assertEquals("engine", collector.getString());

		// Type 5 streams one reply for each item: R for each item before the last, and A with the
		// last one, here vu0 and then vu1.
		MessageStream list = forward(port, 5, "list");
		Message first = list.read();
		assertEquals("R", result(first));
		assertEquals("vu0", first.getString());
		Message last = list.read();
		assertEquals("A", result(last));
		assertEquals("vu1", last.getString());

		// Type 3 has no body; after it the engine process exits and the monitor must report it
		// Stopped.
		assertEquals("A", result(forward(port, 3, null).read()));
		engine.onExit().get(30, TimeUnit.SECONDS);
		monitor.until(m -> Integer.valueOf(EngineInfo.EngineStatus.Stopped.ordinal()).equals(m.engines.get("forwarded")), 10000);
		monitor.close();
	}

	@Test
	void stopProcessByKeyAbortsEngine() throws Exception {
		ProcessHandle engine = engineProcess(startEngine(injector, InjectorProcess.freePort(), "aborted").get("aborted"));
		// Call l with one key ends that engine; the monitor must then show it as Aborted, not
		// Stopped.
		assertEquals("A", result(injector.call(request('l', 1, "aborted"))));
		engine.onExit().get(30, TimeUnit.SECONDS);
		new MonitorReader(injector, 300).until(m -> Integer.valueOf(EngineInfo.EngineStatus.Aborted.ordinal()).equals(m.engines.get("aborted")), 10000).close();
	}

	@Test
	void engineThatExitsIsReported() throws Exception {
		// -lifetime makes the stub exit by itself after 4000 ms, which the injector must report as
		// an unexpected exit.
		startEngine(injector, InjectorProcess.freePort(), "short", "-group", "short", "-lifetime", "4000");
		MonitorReader monitor = new MonitorReader(injector, 300);
		monitor.until(m -> m.vus.containsKey("short"), 30000);
		monitor.until(m -> m.alerts.contains("Engine short has exited unexpectedly"), 30000);
		monitor.until(m -> Integer.valueOf(EngineInfo.EngineStatus.Exited.ordinal()).equals(m.engines.get("short")), 10000);
		// Once the engine has exited, every VU of its group must carry FCERROR in its first field.
		assertTrue(monitor.vus.get("short").values().stream().allMatch(vu -> vu[0] == VUDetail.FCERROR));
		monitor.close();
	}

	@Test
	void resetEndsRunningEngines() throws Exception {
		// Uses its own injector process, so that the reset does not end the engines of the shared
		// one.
		try (InjectorProcess own = InjectorProcess.start()) {
			ProcessHandle engine = engineProcess(startEngine(own, InjectorProcess.freePort(), "reset").get("reset"));
			assertEquals("A", result(own.call(request('r', 65536, 65536, 10000, true, 1000))));
			engine.onExit().get(30, TimeUnit.SECONDS);
		}
	}
}
