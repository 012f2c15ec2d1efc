/*
 * Tracks launched engine processes by key and reaps them from a polling thread. run checks every
 * entry every five seconds; a dead one is reported to TestData, has its monitor stopped and is
 * removed. All map access is synchronized on the map, so the poller and callers adding or killing
 * processes do not interleave.
 */
package com.valvatix.injector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProcessList implements Runnable {
    private HashMap<String, ChildProcess> _processes;
    private boolean _running;
    private TestData _testData;
    
    public ProcessList(TestData testData) {
        _processes = new HashMap<String, ChildProcess>();
        _running = false;
        _testData = testData;
    }
    
    @Override
    public void run() {
        _running = true;
        
        while (_running) {
            synchronized (_processes) {
                Iterator<Map.Entry<String, ChildProcess>> iter = _processes.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, ChildProcess> entry = iter.next();
                    if (!entry.getValue().isAlive()) {
                        _testData.reportEngineExit(entry.getKey());
                        entry.getValue().getEngineMonitor().stop();
                        // Removing through the iterator is required, because removing from the map
                        // directly during iteration would throw.
                        iter.remove();
                    }
                }
            }
            
            // Wait 5 seconds before next check
            try {
                // An interrupt is swallowed, so only signalStop ends the loop, and only after the
                // current sleep.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        }
    }
    
    public void signalStop() {
        _running = false;
    }
    
    public void addProcess(String key, ChildProcess process) {
        synchronized (_processes) {
            _processes.put(key, process);
        }
    }

    /**
     * The entry stays in the map; the poller removes it once isAlive reports the process gone.
     */
    public void killProcess(String key) throws IOException, InterruptedException {
        synchronized (_processes) {
            ChildProcess process = _processes.get(key);
            if (process != null)
                process.kill();
        }
    }

    public void killAllProcesses() throws IOException, InterruptedException {
        synchronized (_processes) {
            for (ChildProcess process : _processes.values())
                process.kill();
        }
    }

    public boolean processesAlive() {
        synchronized (_processes) {
            return _processes.size() > 0;
        }
    }
}
