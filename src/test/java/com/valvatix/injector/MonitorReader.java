/*
 * Acts as the controller end of a monitoring connection for tests. The constructor opens a stream
 * to the injector and sends call z with the poll interval, and each readPoll then reads six
 * messages typed '0' to '5', in that order. From each poll it keeps a few fields and reads the
 * rest only to move past them. The vus, transactions and engines maps hold only the latest poll,
 * while events and alerts gather across polls and collectors merges them. until repeats readPoll
 * until a test's condition on these fields holds.
 */
package com.valvatix.injector;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Test helper: the controller's side of a monitor engines connection (call z). Reads the six
 * messages of each poll (TestData's formats) and keeps what they carried.
 */
class MonitorReader {
	/** group name -> VU index -> {state, iteration} */
	final Map<String, Map<Integer, int[]>> vus = new HashMap<>();
	/** transaction name -> count */
	final Map<String, Long> transactions = new HashMap<>();
	final List<String> events = new ArrayList<>();
	final List<String> alerts = new ArrayList<>();
	/** monitored host -> counter -> value */
	final Map<String, Map<String, Double>> collectors = new HashMap<>();
	/** engine key -> EngineStatus ordinal */
	final Map<String, Integer> engines = new HashMap<>();

	private final MessageStream _stream;

	/**
	 * No reply is read here, so the first message readPoll takes from the stream must be of type
	 * '0'.
	 */
	MonitorReader(InjectorProcess injector, int pollInterval) throws Exception {
		_stream = injector.connect();
		Message request = new Message();
		request.appendCall('z');
		request.appendInt(pollInterval);
		_stream.write(request);
	}

	/** Reads polls until the condition holds; fails after the time. */
	MonitorReader until(Predicate<MonitorReader> condition, long millis) throws Exception {
		// The condition is tested before any read, so if it already holds, nothing is read; the
		// deadline is checked only between polls, so a blocking read can run past it.
		long end = System.currentTimeMillis() + millis;
		while (!condition.test(this)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("monitor never showed it: " + vus + transactions + events.size() + alerts + collectors + engines);
			readPoll();
		}
		return this;
	}

	/**
	 * Each get consumes the next field, so every field must be read in the order it was written;
	 * one missing or extra call shifts every later value, which check then catches at the next
	 * message type.
	 */
	void readPoll() throws Exception {
		Message m = _stream.read();
		check(m, '0');
		// Cleared so a group missing from this poll no longer shows.
		vus.clear();
		for (long g = m.getInt(); g > 0; g--) {
			Map<Integer, int[]> group = vus.computeIfAbsent(m.getString(), k -> new HashMap<>());
			m.getString();
			for (long v = m.getInt(); v > 0; v--) {
				int index = (int) m.getInt();
				int state = (int) m.getInt();
				m.getInt();
				m.getInt();
				m.getInt();
				m.getInt();
				// The iteration is the int after the state and four skipped ints.
				group.put(index, new int[] { state, (int) m.getInt() });
				m.getString();
				m.getString();
				m.getString();
				m.getInt();
			}
		}
		m = _stream.read();
		check(m, '1');
		// Of the three metric lists per group, only the first feeds transactions; the others go
		// into throwaway maps just to advance the reader.
		transactions.clear();
		for (long g = m.getInt(); g > 0; g--) {
			m.getString();
			m.getString();
			readMetrics(m, transactions);
			readMetrics(m, new HashMap<>());
			readMetrics(m, new HashMap<>());
		}
		m = _stream.read();
		check(m, '2');
		// Events are never cleared, so each poll's entries are added as "group vu text", for
		// example "g 3 started".
		for (long e = m.getInt(); e > 0; e--) {
			String group = m.getString();
			m.getString();
			long vu = m.getInt();
			m.getInt();
			m.getInt();
			events.add(group + " " + vu + " " + m.getString());
			m.getString();
			m.getInt();
			m.getBoolean();
		}
		m = _stream.read();
		check(m, '3');
		for (long a = m.getInt(); a > 0; a--) {
			m.getInt();
			m.getInt();
			m.getString();
			m.getInt();
			m.getString();
			alerts.add(m.getString());
		}
		m = _stream.read();
		check(m, '4');
		// Not cleared: a host or counter seen in an earlier poll stays, and a later poll
		// overwrites its value.
		for (long c = m.getInt(); c > 0; c--) {
			Map<String, Double> values = collectors.computeIfAbsent(m.getString(), k -> new HashMap<>());
			for (long v = m.getInt(); v > 0; v--)
				values.put(m.getString(), m.getDouble());
		}
		m = _stream.read();
		check(m, '5');
		// Only the trailing engine list is kept; the double, int, counted string/int pairs and two
		// doubles before it are read and dropped.
		m.getDouble();
		m.getInt();
		for (long d = m.getInt(); d > 0; d--) {
			m.getString();
			m.getInt();
		}
		m.getDouble();
		m.getDouble();
		engines.clear();
		for (long e = m.getInt(); e > 0; e--)
			engines.put(m.getString(), (int) m.getInt());
	}

	/**
	 * Each metric is a name, its count, five ints and a counted list of ints; a repeated name
	 * overwrites the earlier count.
	 */
	private static void readMetrics(Message m, Map<String, Long> counts) throws Exception {
		for (long n = m.getInt(); n > 0; n--) {
			String name = m.getString();
			counts.put(name, m.getInt());
			for (int i = 0; i < 5; i++)
				m.getInt();
			for (long d = m.getInt(); d > 0; d--)
				m.getInt();
		}
	}

	/**
	 * Consumes the leading type char, so the fields read after it start at the body.
	 */
	private static void check(Message m, char type) throws Exception {
		if (m.getChar() != type)
			throw new AssertionError("expected message type " + type);
	}

	void close() throws Exception {
		_stream.close();
	}
}
