/*
 * Buffers results reported by test engines and serializes them into Message replies, each starting
 * with a one-character type code. Per-group VU details and metrics build up in a map keyed by
 * group and test plan name, and they are sent without being cleared. Events, alerts and collector
 * details sit in queues that the matching create method drains, returning both the message and the
 * drained items. reset clears everything and restarts the test clock used for alert times. All
 * access to the buffered state is synchronized on this instance.
 */
package com.valvatix.injector;

import com.valvatix.messaging.Event;
import com.valvatix.messaging.Message;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class TestData {
    /**
     * Type codes written as the first field of each message, so a reader can tell the payload
     * layouts apart.
     */
    private static final char VU_DATA_MESSAGE = '0';
    private static final char TRANSACTION_DATA_MESSAGE = '1';
    private static final char EVENT_DATA_MESSAGE = '2';
    private static final char ALERT_DATA_MESSAGE = '3';
    private static final char COLLECTOR_DATA_MESSAGE = '4';
    private static final char SYSTEM_MONITOR_MESSAGE = '5';

    /**
     * Map key for _groupData: two keys are equal when both names match, and hashCode uses the same
     * two fields so equal keys hash alike. equals dereferences both names, so they are expected to
     * be non-null.
     */
    private class GroupDataKey{
        public final String groupName;
        public final String jmeterTestPlanName;

        public GroupDataKey(String groupName, String jmeterTestPlanName){
            this.groupName = groupName;
            this.jmeterTestPlanName = jmeterTestPlanName;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof GroupDataKey))
                return false;
            GroupDataKey other = (GroupDataKey) o;

            return groupName.equals(other.groupName) &&
                   jmeterTestPlanName.equals(other.jmeterTestPlanName);
        }

        public int hashCode(){
            return Objects.hash(groupName,jmeterTestPlanName);
        }
    }

    /**
     * Cap on buffered events. addEvent discards the oldest held events to stay within it, while
     * addEvents trims the incoming batch instead.
     */
    private int _maxEvents = 1000;

    private HashMap<GroupDataKey,GroupData> _groupData;
    private LinkedList<Alert> _alerts;
    private LinkedList<CollectorDetail> _collectorDetails;
    private LinkedList<EventEntry> _events;
    private SystemMonitor _systemMonitor;
    private HashSet<EngineInfo> _engines;
    /**
     * Zero until reset runs. Engine-exit alert times are measured from it, so before any reset
     * they hold the current time in milliseconds since the epoch.
     */
    private long _testStartTime;

    public TestData(){
        _groupData = new HashMap<GroupDataKey,GroupData>();
        _alerts = new LinkedList<Alert>();
        _collectorDetails = new LinkedList<CollectorDetail>();
        _events = new LinkedList<EventEntry>();
        _systemMonitor = new SystemMonitor();
        _engines = new HashSet<EngineInfo>();
        _testStartTime = 0;
    }

    public synchronized void addVUDetail(String groupName, String jmeterTestPlanName, VUDetail vuDetail){
        getGroupData(groupName,jmeterTestPlanName).addVUDetail(vuDetail);
    }

    /**
     * Layout: the group count, then for each group its two names, its VU count and each VU's
     * fields in VUDetail.append order. Nothing is cleared, so every call resends all VUs seen
     * since the last reset.
     */
    public synchronized Message createVUDetailMessage() throws UnsupportedEncodingException {
        Message message = new Message();
        message.appendChar(VU_DATA_MESSAGE);
        message.appendInt(_groupData.size());
        for(Map.Entry<GroupDataKey,GroupData> entry : _groupData.entrySet()){
            message.appendString(entry.getKey().groupName);
            message.appendString(entry.getKey().jmeterTestPlanName);
            Collection<VUDetail> vuDetails = entry.getValue().getVUDetails();
            message.appendInt(vuDetails.size());
            for(VUDetail vuDetail : vuDetails) {
                vuDetail.append(message);
            }
        }
        return message;
    }

    public synchronized void addTransactionData(int enginePort, String groupName, String jmeterTestPlanName, String transactionName, MetricData transactions){
        getGroupData(groupName,jmeterTestPlanName).addTransactionData(enginePort, transactionName, transactions);
    }

    public synchronized void addTimingData(int enginePort, String groupName, String jmeterTestPlanName, String timingName, MetricData timings){
        getGroupData(groupName,jmeterTestPlanName).addTimingData(enginePort, timingName, timings);
    }

    public synchronized void addMetricData(int enginePort, String groupName, String jmeterTestPlanName, String metricName, MetricData metrics){
        getGroupData(groupName,jmeterTestPlanName).addMetricData(enginePort, metricName, metrics);
    }

    /**
     * For each group, the two names are followed by the transactions, timings and metrics sections
     * in that fixed order, and a reader must expect the same order. The data stays in place after
     * sending.
     */
    public synchronized Message createTransactionsMessage() throws UnsupportedEncodingException {
        Message message = new Message();
        message.appendChar(TRANSACTION_DATA_MESSAGE);
        message.appendInt(_groupData.size());
        for(Map.Entry<GroupDataKey,GroupData> entry : _groupData.entrySet()){
            message.appendString(entry.getKey().groupName);
            message.appendString(entry.getKey().jmeterTestPlanName);
            entry.getValue().getTransactions().appendToMessage(message);
            entry.getValue().getTimings().appendToMessage(message);
            entry.getValue().getMetrics().appendToMessage(message);
        }
        return message;
    }

    public synchronized void reset() {
        _alerts.clear();
        _collectorDetails.clear();
        _groupData.clear();
        _events.clear();
        _engines.clear();
        _testStartTime = System.currentTimeMillis();
    }

    /**
     * Creates the group entry on first use, so the add methods need no prior registration. It is
     * not synchronized itself; every caller shown already holds this instance's lock.
     */
    private GroupData getGroupData(String groupName, String jmeterTestPlanName){
        GroupDataKey groupDataKey = new GroupDataKey(groupName,jmeterTestPlanName);
        if(!_groupData.containsKey(groupDataKey)){
            _groupData.put(groupDataKey, new GroupData());
        }
        return _groupData.get(groupDataKey);
    }

    public synchronized void addEvent(Event entry, boolean isCatchup) {
        // Drops the oldest events until there is room. With the cap at 1000 and 1000 held, one is
        // popped, and adding the new one makes 1000 again.
        while(_events.size() >= _maxEvents){
            _events.pop();
        }
        _events.addLast(new EventEntry(entry, isCatchup));
    }

    public synchronized void addEvents(LinkedList<EventEntry> entries){
        // Trims the incoming list from its front and leaves held events untouched. With 990 held,
        // 25 incoming and a cap of 1000, 15 are popped and 10 added; the caller's list is
        // modified.
        while((_events.size() + entries.size()) > _maxEvents){
            entries.pop();
        }
        _events.addAll(entries);
    }

    public synchronized Object[] createEventsMessage() throws UnsupportedEncodingException {
        Object[] res = new Object[2];
        Message message = new Message();
        message.appendChar(EVENT_DATA_MESSAGE);
        // The count is written first, then each event is popped, so the buffer ends empty. The
        // drained entries are returned in res[1] in their original order, alongside the message in
        // res[0].
        message.appendInt(_events.size());
        EventEntry[] eventEntries = new EventEntry[_events.size()];
        int i = 0;
        while(_events.size() > 0){
            EventEntry entry = _events.pop();
            eventEntries[i++] = entry;
            Event event = entry.getEvent();
            message.appendString(event.getGroupName());
            message.appendString(event.getJmeterTestPlanName());
            message.appendInt(event.getVirtualUser());
            message.appendInt(event.getLogEntryType());
            message.appendInt(event.getElapsedTime());
            message.appendString(event.getInfo());
            message.appendString(event.getId());
            message.appendInt(event.getThreadID());
            // The catch-up flag stored with each entry is sent last for that event.
            message.appendBoolean(entry.isCatchup());
        }
        res[0]=message;
        res[1]=eventEntries;
        return res;
    }

    public synchronized void addAlert(Alert alert){
        _alerts.addLast(alert);
    }

    public synchronized void addAlerts(LinkedList<Alert> alerts){
        _alerts.addAll(alerts);
    }

    /**
     * Same drain pattern as createEventsMessage. Alerts have no cap, so this queue grows until it
     * is drained or reset.
     */
    public synchronized Object[] createAlertsMessage() throws UnsupportedEncodingException {
        Object[] res = new Object[2];
        Message message = new Message();
        message.appendChar(ALERT_DATA_MESSAGE);
        message.appendInt(_alerts.size());
        Alert[] alerts = new Alert[_alerts.size()];
        int i = 0;
        while(!_alerts.isEmpty()){
            Alert alert = _alerts.pop();
            alerts[i++] = alert;
            message.appendInt(alert.getTime());
            message.appendInt(alert.getSeverity());
            message.appendString(alert.getGroup());
            message.appendInt(alert.getVUIndex());
            message.appendString(alert.getScript());
            message.appendString(alert.getMessage());
        }
        res[0]= message;
        res[1] = alerts;
        return res;
    }

    public synchronized void addCollectorDetail(CollectorDetail detail){
        _collectorDetails.add(detail);
    }

    public synchronized void addCollectorDetails(LinkedList<CollectorDetail> details){
        _collectorDetails.addAll(details);
    }

    public synchronized Object[] createMonitoringMessage() throws UnsupportedEncodingException {
        Object[] res = new Object[2];
        Message message = new Message();
        message.appendChar(COLLECTOR_DATA_MESSAGE);
        message.appendInt(_collectorDetails.size());
        CollectorDetail[] collectorDetails = new CollectorDetail[_collectorDetails.size()];
        int i = 0;
        while(!_collectorDetails.isEmpty()){
            CollectorDetail detail = _collectorDetails.pop();
            collectorDetails[i++] = detail;
            message.appendString(detail.getSutHost());
            // Each detail writes its host, a measurement count and then the name/value pairs.
            message.appendInt(detail.getMeasurements().size());
            for(Map.Entry<String,Double> e : detail.getMeasurements().entrySet()){
                message.appendString(e.getKey());
                message.appendDouble(e.getValue());
            }
        }
        res[0] = message;
        res[1] = collectorDetails;
        return res;
    }

    /**
     * Only the reading of _engines locks this instance, so the system figures are taken without
     * holding it. It also advances the network-rate baselines in SystemMonitor on each call.
     */
    public Message createSystemMonitorMessage() throws UnsupportedEncodingException {
        Message message = new Message();
        message.appendChar(SYSTEM_MONITOR_MESSAGE);
        message.appendDouble(_systemMonitor.getCPUPercentage());
        message.appendInt(_systemMonitor.getAvailableMemory());
        TreeMap<String, Long> diskSpacePerVolume = _systemMonitor.getAvailableDiskSpacePerVolume();
        message.appendInt(diskSpacePerVolume.size());
        for(String diskName : diskSpacePerVolume.keySet()){
            message.appendString(diskName);
            message.appendInt(diskSpacePerVolume.get(diskName).longValue());
        }
        message.appendDouble(_systemMonitor.getBytesSent());
        message.appendDouble(_systemMonitor.getBytesRecv());
        synchronized(this){
            message.appendInt(_engines.size());
            for(EngineInfo engine : _engines){
                message.appendString(engine.getKey());
                // Status is sent as its enum ordinal, so reordering the EngineStatus constants
                // changes the numbers the reader receives.
                message.appendInt(engine.getStatus().ordinal());
            }
        }
        return message;
    }

    public synchronized void reportEngineStart(EngineInfo engine) {
        _engines.add(engine);
    }

    /**
     * Marks every engine registered on that port as Stopped; no alert is raised.
     */
    public synchronized void reportEngineStop(int enginePort) {
        for(EngineInfo engine : _engines){
            if(engine.getEnginePort() == enginePort){
                engine.setStatus(EngineInfo.EngineStatus.Stopped);
            }
        }
    }

    /**
     * Matches by key rather than port; an unknown key changes nothing.
     */
    public synchronized void reportEngineAborted(String engineKey) {
        for(EngineInfo engine : _engines){
            if(engine.getKey().equals(engineKey)) {
                engine.setStatus(EngineInfo.EngineStatus.Aborted);
            }
        }
    }

    public synchronized void reportEngineExit(String engineKey) {
        for(EngineInfo engine : _engines){
            // Only a Running engine triggers the alert. Its status then becomes Exited, so a
            // repeat report for the same key adds no second alert, and an engine already Stopped
            // or Aborted is left alone.
            if(engine.getKey().equals(engineKey) && engine.getStatus() == EngineInfo.EngineStatus.Running) {
                Alert alert = new Alert();
                alert.setSeverity(Alert.Error);
                alert.setTime(System.currentTimeMillis() - _testStartTime);
                alert.setMessage(String.format("Engine %s has exited unexpectedly", engineKey));
                alert.setGroup("");
                alert.setVUIndex(-1);
                alert.setScript("");
                // addAlert is synchronized as well; this thread already holds the lock, so the
                // reentrant call goes straight through.
                addAlert(alert);
                engine.setStatus(EngineInfo.EngineStatus.Exited);
                // Every VU on the exited engine's port, in any group, is set to FCERROR so later
                // VU reports show the failure.
                for(GroupData groupData : _groupData.values()){
                    for(VUDetail vuDetail : groupData.getVUDetails()){
                        if(vuDetail.getEnginePort() == engine.getEnginePort()){
                            vuDetail.setState(VUDetail.FCERROR);
                        }
                    }
                }
            }
        }
    }

    /**
     * Affects only later addEvent and addEvents calls. Events beyond a lowered cap stay until the
     * next addEvent trims them.
     */
    public void setMaxEvents(int maxEvents) {
        _maxEvents = maxEvents;
    }
}
