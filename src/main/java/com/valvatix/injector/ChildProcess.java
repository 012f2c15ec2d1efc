/*
 * A child process that can be killed, polled for liveness, and asked for its EngineMonitor.
 */
package com.valvatix.injector;

import java.io.IOException;

public interface ChildProcess {

	void kill() throws IOException, InterruptedException;
	boolean isAlive();
	EngineMonitor getEngineMonitor();
}
