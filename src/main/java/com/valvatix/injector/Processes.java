/*
 * Kills and probes operating system processes by name or pid. It uses Windows commands (taskkill,
 * tasklist) when Platform reports Windows, and Unix tools or ProcessHandle otherwise. Each kill
 * waits for the command to exit but does not check its exit code.
 */
package com.valvatix.injector;

import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Utility class that controls the execution of processes
 */
public class Processes {
    private Processes() {
        // Ensure that the utility class cannot be instantiated
    }
    
    public static void killProcesses(String processName) throws IOException, InterruptedException {
        if (Platform.isWindows())
            killWindowsProcesses(processName);
        else
            killLinuxProcesses(processName);
    }

    private static void killWindowsProcesses(String processName) throws IOException, InterruptedException {
        // The /F flag forces termination of every process with that image name.
        Process p = Runtime.getRuntime().exec(String.format("taskkill /F /IM %s", processName));
        p.waitFor();
    }

    private static void killLinuxProcesses(String processName) throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec(String.format("pkill %s", processName));
        p.waitFor();
    }


    public static void killProcess(int pid) throws IOException, InterruptedException {
        if (Platform.isWindows())
            killWindowsProcess(pid);
        else
            killLinuxProcess(pid);
    }

    private static void killLinuxProcess(int pid) throws IOException, InterruptedException {
        // kill with no signal sends the default SIGTERM, unlike the forced taskkill /F on Windows.
        Process p = Runtime.getRuntime().exec(String.format("kill %d", pid));
        p.waitFor();
    }
    
    private static void killWindowsProcess(int pid) throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec(String.format("taskkill /F /PID %d", pid));
        p.waitFor();
    }

    /**
     * An IOException from running tasklist is read as not running.
     */
    public static boolean isProcessRunning(int pid) {
        try {
            if (Platform.isWindows())
                return isWindowsProcessRunning(pid);
            return isLinuxProcessRunning(pid);
        } catch (IOException e) {
        }
        return false;
    }

    private static boolean isWindowsProcessRunning(int pid) throws IOException {
        Process p = Runtime.getRuntime().exec(String.format("tasklist /FI \"PID eq %d\"", pid));
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null)
            if (line.contains(String.format(" %d ", pid)))
                return true;
        return false;
    }

    private static boolean isLinuxProcessRunning(int pid) {
        // ProcessHandle.of gives an empty Optional when no such process exists, which maps to
        // false.
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }
}
