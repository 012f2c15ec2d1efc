/*
 * Runs one server process for the whole class, started by startServer, and checks one
 * SharedDataImpl client against it. All tests share the server's keys. Each test sets what it
 * reads and leaves its lists empty, and clear() wipes everything, so no test can rely on another's
 * data. VUListenerModeTest also reuses startServer.
 */
package com.valvatix.injector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvatix.messaging.SharedData;
import com.valvatix.messaging.SharedDataImpl;
import com.velraren.exception.NoSuchValueException;
import com.velraren.exception.TimeoutException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The messaging part's shared data client against the stand-in server in stubs/. */
class SharedDataImplTest {
	private static InjectorProcess server;
	private static SharedData sharedData;

	/** Starts the shared data server stand-in on a free port. */
	static InjectorProcess startServer() throws Exception {
		// The same port is the process's port and its argument. Tests start only once the server
		// has printed its ready line, with a 30-second limit.
		int port = InjectorProcess.freePort();
		InjectorProcess server = InjectorProcess.stub("SharedDataServer.java", Map.of(), port, Integer.toString(port));
		assertTrue(server.awaitOutput("Shared data server on port", 30000), server.output());
		return server;
	}

	@BeforeAll
	static void start() throws Exception {
		server = startServer();
		sharedData = new SharedDataImpl("localhost", server.port);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void listOrder() throws Exception {
		// Trace: addLast b gives [b], addFirst a gives [a,b], addLast c gives [a,b,c]. first and
		// last do not remove, and the three removes leave the list empty.
		sharedData.addLast("list", "b");
		sharedData.addFirst("list", "a");
		sharedData.addLast("list", "c");
		assertEquals("a", sharedData.first("list", 0));
		assertEquals("c", sharedData.last("list", 0));
		assertEquals("a", sharedData.removeFirst("list", 0));
		assertEquals("c", sharedData.removeLast("list", 0));
		assertEquals("b", sharedData.removeFirst("list", 0));
	}

	@Test
	void valuesAndCounters() throws Exception {
		// The non-ASCII value checks that characters survive the round trip to the server.
		sharedData.set("name", "välue one");
		assertEquals("välue one", sharedData.get("name", 0));
		sharedData.setInt("count", 5);
		assertEquals(5, sharedData.getInt("count", 0));
		// increment and decrement return the new value: 5+3=8, then 8-2=6.
		assertEquals(8, sharedData.increment("count", 3));
		assertEquals(6, sharedData.decrement("count", 2));
	}

	@Test
	void clearAndAbsentKey() throws Exception {
		sharedData.set("kept", "1");
		sharedData.set("dropped", "2");
		sharedData.clear("dropped");
		assertEquals("1", sharedData.get("kept", 0));
		assertThrows(NoSuchValueException.class, () -> sharedData.get("dropped", 0));
		sharedData.clear();
		long start = System.currentTimeMillis();
		// The second argument is a wait in milliseconds. For an absent key the call waits the full
		// 500 ms before throwing, while a wait of 0 throws at once.
		assertThrows(NoSuchValueException.class, () -> sharedData.get("kept", 500));
		assertTrue(System.currentTimeMillis() - start >= 500);
	}

	@Test
	void waitingConsumerDoesNotHoldProducers() throws Exception {
		// The consumer waits up to 10 s on another thread. A failure comes back as the exception's
		// text, so it shows up in the assertEquals below.
		CompletableFuture<String> taken = CompletableFuture.supplyAsync(() -> {
			try {
				return sharedData.removeFirst("queue", 10000);
			}
			catch (Exception e) {
				return e.toString();
			}
		});
		// The sleep lets the consumer be waiting before the producer adds.
		Thread.sleep(500);
		sharedData.addLast("queue", "job");
		assertEquals("job", taken.get(5, TimeUnit.SECONDS));

		// With every consumer connection held by a wait, another consumer call times out.
		List<Thread> waits = new ArrayList<>();
		// (max+1)/2 waiters, for example 3 when getMaxConnections is 5. Each waits 2000 ms on an
		// empty key.
		for (int i = 0; i < (SharedDataImpl.getMaxConnections() + 1) / 2; i++)
			waits.add(new Thread(() -> assertThrows(NoSuchValueException.class, () -> sharedData.removeFirst("empty", 2000))));
		waits.forEach(Thread::start);
		Thread.sleep(500);
		// A TimeoutException, not NoSuchValueException, shows the call never reached the server.
		assertThrows(TimeoutException.class, () -> sharedData.get("empty", 100));
		// Joining lets the waits end before another test uses the client.
		for (Thread wait : waits)
			wait.join();
	}
}
