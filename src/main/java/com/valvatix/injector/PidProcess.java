package com.valvatix.injector;

import java.io.IOException;

/**
 * Represents a process for the C and .Net VU Engine
 */
public class PidProcess implements ChildProcess {
    /**
     * The engine is tracked only by pid; liveness and killing go through Processes.
     */
    private final int _pid;
    private final EngineMonitor _engineMonitor;
    
    public PidProcess(int pid, EngineMonitor engineMonitor) {
        _pid = pid;
        _engineMonitor = engineMonitor;
    }

    @Override
    public void kill() throws IOException, InterruptedException {
        // Forcibly kill the engine if it has not exited
        Processes.killProcess(_pid);
    }

    @Override
    public boolean isAlive() {
        return Processes.isProcessRunning(_pid);
    }

    @Override
    public EngineMonitor getEngineMonitor() {
        return _engineMonitor;
    }
}
