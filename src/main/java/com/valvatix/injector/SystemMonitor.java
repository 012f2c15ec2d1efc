/*
 * Samples host metrics through OSHI's SystemInfo: CPU load, available memory, usable space on file
 * stores, and network send and receive rates. Each getter catches any Throwable, logs it and
 * returns 0 (or a partly filled map), so callers never see an exception from it. The two rate
 * getters each keep their own baseline across calls. The first call of each only records that
 * baseline and returns 0, so a real rate needs at least two calls spaced a second or more apart.
 * main prints one sample of each value as a quick check.
 */
package com.valvatix.injector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSFileStore;

public class SystemMonitor {
    private static final Logger logger = LogManager.getLogger(SystemMonitor.class);

    /**
     * Shared by all getters; the hardware and operating-system handles are fetched from it again
     * on every call.
     */
    private SystemInfo _systemInfo;
    /**
     * Total across all interfaces at the last rate sample; the difference from the next total
     * gives the bytes moved in between.
     */
    private long _lastBytesSent;
    private long _lastBytesRecv;
    /**
     * A null timestamp means no baseline exists yet; the matching rate getter then records one and
     * returns 0 instead of a rate.
     */
    private Date _lastBytesSentTimestamp;
    private Date _lastBytesRecvTimestamp;

    public SystemMonitor(){
        _systemInfo = new SystemInfo();
        _lastBytesSent = 0;
        _lastBytesRecv = 0;
        _lastBytesSentTimestamp = null;
        _lastBytesRecvTimestamp = null;
    }

    public double getCPUPercentage(){
        try {
            // OSHI reports load as a fraction, so 0.37 becomes 37.0. A negative value, which OSHI
            // returns when load is unavailable, is clamped to 0 below.
            double cpuPercentage = _systemInfo.getHardware().getProcessor().getSystemCpuLoad() * 100.0D;
            if (cpuPercentage < 0) {
                cpuPercentage = 0;
            }
            return cpuPercentage;
        }catch(Throwable t){
            logger.error("Failed to get CPU load", t);
        }
        return 0;
    }

    public long getAvailableMemory(){
        try {
            return _systemInfo.getHardware().getMemory().getAvailable();
        }catch(Throwable t){
            logger.error("Failed to get available memory", t);
        }
        return 0;
    }

    public long getAvailableDiskSpace(){
        try {
            long usableSpace = 0;
            // Sums every file store, including those getAvailableDiskSpacePerVolume skips. A
            // failure part way through discards the partial sum and returns 0.
            OSFileStore[] fsArray = _systemInfo.getOperatingSystem().getFileSystem().getFileStores();
            for (OSFileStore fs : fsArray) {
                logger.info(String.format("Filestore %s: %d",
                        fs.getName(), fs.getUsableSpace()));
                usableSpace += fs.getUsableSpace();
            }
            return usableSpace;
        }catch(Throwable t){
            logger.error("Failed to get available disk space", t);
        }
        return 0;
    }

    public TreeMap<String, Long> getAvailableDiskSpacePerVolume(){
        // Fragments are matched case-insensitively as substrings of each file store name.
        List<String> drivesToIgnore = new ArrayList<String>();
        drivesToIgnore.add("cd-rom");
        drivesToIgnore.add("dvd-rom");
        drivesToIgnore.add("bd-rom");
        // TreeMap keeps volumes sorted by name. Two stores with the same name collapse into one
        // entry holding the later store's space.
        TreeMap<String, Long> diskSpacePerVolume = new TreeMap<String, Long>();
        try {
            OSFileStore[] fsArray = _systemInfo.getOperatingSystem().getFileSystem().getFileStores();
            boolean ignoreFileStore = false;
            for (OSFileStore fs : fsArray) {
                ignoreFileStore = false;
                // Skip untyped empty filestores and optical drives with no usable space
                if(fs.getUsableSpace() == 0 && fs.getType().isEmpty()){
                    ignoreFileStore = true;
                }else {
                    for (String drive : drivesToIgnore) {
                        if (fs.getName().toLowerCase().contains(drive)) {
                            // An optical drive is dropped only when it has no usable space; one
                            // with media is kept. The break stops checking further fragments once
                            // one matches.
                            if (fs.getUsableSpace() == 0) {
                                ignoreFileStore = true;
                            }
                            break;
                        }
                    }
                }
                if(ignoreFileStore){
                    logger.info(String.format("Filestore %s: ignoring",
                            fs.getName()));
                }else{
                    logger.info(String.format("Filestore %s: %d",
                            fs.getName(), fs.getUsableSpace()));
                    diskSpacePerVolume.put(fs.getName(),fs.getUsableSpace());
                }
            }
            return diskSpacePerVolume;
        }catch(Throwable t){
            // On failure the map is returned with whatever stores were added before the error, not
            // emptied.
            logger.error("Failed to get available disk space", t);
        }
        return diskSpacePerVolume;
    }

    public double getBytesSent(){
        try {
            long bytesSent = 0;
            // Counters from all interfaces are summed into one total, so the rate covers the whole
            // host.
            NetworkIF[] netArray = _systemInfo.getHardware().getNetworkIFs();
            for (NetworkIF net : netArray)
                bytesSent += net.getBytesSent();

            if(_lastBytesSentTimestamp == null){
                _lastBytesSent = bytesSent;
                _lastBytesSentTimestamp = new Date();
                return 0;
            }else{
                Date currentTime = new Date();
                // Elapsed time is truncated to whole seconds. For example, 5,000,000 new bytes
                // over 2,500 ms gives secondsElapsed 2 and a rate of 2,500,000 bytes/s.
                long secondsElapsed = (currentTime.getTime()-_lastBytesSentTimestamp.getTime())/1000;
                // Under one second since the baseline, 0 is returned and the baseline is kept, so
                // the next call measures over the longer span.
                if(secondsElapsed == 0){
                    return 0;
                }

                double bytesPerSecond = (bytesSent-_lastBytesSent)/(double)secondsElapsed;
                _lastBytesSent = bytesSent;
                _lastBytesSentTimestamp = currentTime;
                return bytesPerSecond;
            }
        }catch(Throwable t){
            logger.error("Failed to get bytes sent", t);
        }
        return 0;
    }

    public double getBytesRecv(){
        try {
            long bytesRecv = 0;
            // Same scheme as getBytesSent, with its own baseline, so calling one getter does not
            // disturb the other's rate.
            NetworkIF[] netArray = _systemInfo.getHardware().getNetworkIFs();
            for (NetworkIF net : netArray)
                bytesRecv += net.getBytesRecv();

            if(_lastBytesRecvTimestamp == null){
                _lastBytesRecv = bytesRecv;
                _lastBytesRecvTimestamp = new Date();
                return 0;
            }else{
                Date currentTime = new Date();
                long secondsElapsed = (currentTime.getTime()-_lastBytesRecvTimestamp.getTime())/1000;
                if(secondsElapsed == 0){
                    return 0;
                }

                double bytesPerSecond = (bytesRecv-_lastBytesRecv)/(double)secondsElapsed;
                _lastBytesRecv = bytesRecv;
                _lastBytesRecvTimestamp = currentTime;
                return bytesPerSecond;
            }
        }catch(Throwable t){
            logger.error("Failed to get bytes received", t);
        }
        return 0;
    }

    public static void main(String[] args){
        SystemMonitor systemMonitor = new SystemMonitor();
        String javaVersion = System.getProperty("java.version");
        String bitness = System.getProperty("sun.arch.data.model");
        System.out.println("Java version: " + javaVersion);
        System.out.println("Bitness: " + bitness);
        System.out.println("Available memory: "+systemMonitor.getAvailableMemory());
        System.out.println("CPU %: "+systemMonitor.getCPUPercentage());
        // Both rates print 0 here, since these are the first calls and only set the baselines.
        System.out.println("Bytes sent: "+systemMonitor.getBytesSent());
        System.out.println("Bytes received: "+systemMonitor.getBytesRecv());
        System.out.println("Total available disk space: "+systemMonitor.getAvailableDiskSpace());

        TreeMap<String, Long> diskSpacePerVolume = systemMonitor.getAvailableDiskSpacePerVolume();
        for(String diskName : diskSpacePerVolume.keySet()){
            System.out.println(String.format("Disk space for disk %s: %d", diskName, diskSpacePerVolume.get(diskName)));
        }
    }
}
