package com.valvatix.injector;

/**
 * Represents a process for the Java VU Engine
 */
public class JavaProcess implements ChildProcess {
    private final Process _process;
    private final EngineMonitor _engineMonitor;
    
    public JavaProcess(Process process, EngineMonitor engineMonitor) {
        _process = process;
        _engineMonitor = engineMonitor;
    }

    /**
     * destroy is asked for even when the process has already exited.
     */
    @Override
    public void kill() {
        // Forcibly kill the engine if it has not exited
        _process.destroy();
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so that
     * exception means alive.
     */
    @Override
    public boolean isAlive() {
        // If we can get the exit value the process has exited
        try {
            _process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
        }
        return true;
    }

    public Process getProcess() {
        return _process;
    }

    @Override
    public EngineMonitor getEngineMonitor() {
        return _engineMonitor;
    }
}
