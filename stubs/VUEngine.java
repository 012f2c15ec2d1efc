/*
 * Stand-in for a VU engine: the outside program that the injector starts (call o) and then
 * monitors and forwards commands to. It is not the real engine; it runs a few virtual users
 * that each loop one named, timed transaction, and reports real figures over the project's
 * own Message/MessageStream protocol.
 *
 * Run with the JDK's source launcher against the built classes:
 *   java -cp target/classes stubs/VUEngine.java -port 41000 [-group G] [-plan P] [-vus N]
 *        [-transaction NAME] [-think MS] [-lifetime MS] [-cacheHome DIR]
 * At start it writes one handshake line to stdout ("VUEngine pid P port N") and nothing more.
 * -lifetime makes it exit on its own after that many milliseconds. -cacheHome names the
 * file-transfer cache that the injector resolves a Java engine's relative class path entries
 * under; the engine takes it and needs nothing from that folder. A bad option is reported
 * on stderr and the engine exits at once with code 2.
 */
import com.valvatix.messaging.Event;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class VUEngine {
    private static final long START = System.currentTimeMillis();

    private static String group = "group";
    private static String plan = "plan";
    private static String transaction = "login";
    private static int think = 100;
    private static final List<Event> events = new ArrayList<Event>();
    private static final List<String> alerts = new ArrayList<String>();
    private static VU[] vus;

    /** One virtual user and the figures of its transaction. */
    static class VU implements Runnable {
        final int index;
        int iteration, passes;
        long total, min = Long.MAX_VALUE, max;
        final List<Long> durations = new ArrayList<Long>();

        VU(int index) { this.index = index; }

        public void run() {
            synchronized (alerts) { alerts.add(String.format("VU %d started", index)); }
            while (true) {
                long start = System.currentTimeMillis();
                try { Thread.sleep(think); } catch (InterruptedException e) { return; }
                long duration = System.currentTimeMillis() - start;
                synchronized (this) {
                    iteration++;
                    passes++;
                    total += duration;
                    min = Math.min(min, duration);
                    max = Math.max(max, duration);
                    durations.add(duration);
                }
                synchronized (events) {
                    events.add(new Event(Event.END_TRANSACTION, transaction, String.format("%s %d ms", transaction, duration),
                            elapsed(), group, index, index));
                }
            }
        }

        synchronized void appendDetail(Message m) throws Exception {
            m.appendInt(index);
            m.appendInt(2); // running
            m.appendInt(0);
            m.appendInt(0);
            m.appendInt(passes);
            m.appendInt(0);
            m.appendInt(iteration);
            m.appendString("iteration " + iteration);
            m.appendString(transaction);
            m.appendString("script");
            m.appendInt(0);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = -1, count = 1;
        long lifetime = 0;
        try {
            for (int i = 0; i < args.length; i += 2) {
                String value = args[i + 1];
                switch (args[i]) {
                    case "-port": port = Integer.parseInt(value); break;
                    case "-group": group = value; break;
                    case "-plan": plan = value; break;
                    case "-vus": count = Integer.parseInt(value); break;
                    case "-transaction": transaction = value; break;
                    case "-think": think = Integer.parseInt(value); break;
                    case "-lifetime": lifetime = Long.parseLong(value); break;
                    case "-cacheHome": break;
                    default: throw new IllegalArgumentException("unknown option " + args[i]);
                }
            }
            if (port <= 0)
                throw new IllegalArgumentException("-port is required");
        } catch (RuntimeException e) {
            System.err.println("VUEngine: " + e.getMessage());
            System.err.println("usage: VUEngine -port N [-group G] [-plan P] [-vus N] [-transaction NAME] [-think MS] [-lifetime MS] [-cacheHome DIR]");
            System.exit(2);
        }

        ServerSocket server = new ServerSocket(port);
        System.out.println(String.format("VUEngine pid %d port %d", ProcessHandle.current().pid(), port));
        System.out.flush();

        vus = new VU[count];
        for (int i = 0; i < count; i++) {
            vus[i] = new VU(i);
            daemon(vus[i]);
        }
        if (lifetime > 0) {
            final long wait = lifetime;
            daemon(() -> { sleep(wait); System.exit(0); });
        }
        while (true) {
            Socket socket = server.accept();
            daemon(() -> serve(socket));
        }
    }

    private static void serve(Socket socket) {
        try {
            MessageStream stream = MessageStream.createMessageStreamFromSocket(socket);
            int type = (int) stream.read().getInt();
            switch (type) {
                case 1: monitor(stream); break;
                case 0: command(stream, stream.read()); break;
                case 2: stream.read(); log(stream); break;
                case 3: System.exit(0); break;
                case 4: stream.read(); collector(stream, "engine", Message.ACCEPT, vus); break;
                case 5: stream.read(); collectorList(stream); break;
                default: break;
            }
            socket.close();
        } catch (Exception e) {
            // the other side went away
        }
    }

    private static void monitor(MessageStream stream) throws Exception {
        int eventsSent = 0, alertsSent = 0;
        while (true) {
            List<Message> messages = new ArrayList<Message>();
            synchronized (alerts) {
                for (; alertsSent < alerts.size(); alertsSent++) {
                    Message m = new Message();
                    m.appendInt(1);
                    m.appendInt(elapsed());
                    m.appendInt(2); // information
                    m.appendString(group);
                    m.appendInt(alertsSent);
                    m.appendString("script");
                    m.appendString(alerts.get(alertsSent));
                    messages.add(m);
                }
            }
            synchronized (events) {
                for (; eventsSent < events.size(); eventsSent++) {
                    Event e = events.get(eventsSent);
                    Message m = new Message();
                    m.appendInt(2);
                    m.appendString(e.getGroupName());
                    m.appendString(plan);
                    m.appendInt(e.getVirtualUser());
                    m.appendInt(e.getLogEntryType());
                    m.appendInt(e.getElapsedTime());
                    m.appendString(e.getInfo());
                    m.appendString(e.getId());
                    m.appendInt(e.getThreadID());
                    m.appendBoolean(false);
                    messages.add(m);
                }
            }
            Message reading = new Message();
            reading.appendInt(3);
            appendReading(reading, "engine", vus);
            messages.add(reading);
            messages.add(monitorMessage());
            for (Message m : messages)
                stream.write(m);
            sleep(1000);
        }
    }

    private static Message monitorMessage() throws Exception {
        Message m = new Message();
        m.appendInt(0);
        m.appendString(group);
        m.appendString(plan);
        m.appendInt(elapsed());
        m.appendChar('w');
        for (VU vu : vus) {
            m.appendChar('u');
            vu.appendDetail(m);
        }
        m.appendChar('E');
        m.appendChar('T');
        long count = 0, total = 0, min = Long.MAX_VALUE, max = 0;
        List<Long> durations = new ArrayList<Long>();
        for (VU vu : vus) {
            synchronized (vu) {
                count += vu.iteration;
                total += vu.total;
                min = Math.min(min, vu.min);
                max = Math.max(max, vu.max);
                durations.addAll(vu.durations);
            }
        }
        m.appendInt(count == 0 ? 0 : 1);
        if (count > 0) {
            m.appendString(transaction);
            m.appendInt(count);
            m.appendInt(total);
            m.appendInt(0);
            m.appendInt(0);
            m.appendInt(min);
            m.appendInt(max);
            m.appendInt(durations.size());
            for (Long d : durations)
                m.appendInt(d);
        }
        m.appendInt(0); // timings
        m.appendInt(0); // metrics
        m.appendChar('.');
        return m;
    }

    /** Answers the forwarded command with its own text and the iterations run so far. */
    private static void command(MessageStream stream, Message request) throws Exception {
        String command = request.getString();
        Message reply = new Message();
        reply.appendAccept();
        reply.appendString(command);
        reply.appendInt(iterations(vus));
        stream.write(reply);
    }

    private static void log(MessageStream stream) throws Exception {
        List<Event> logged;
        synchronized (events) { logged = new ArrayList<Event>(events); }
        for (Event e : logged) {
            Message m = new Message();
            m.appendString(e.toString());
            stream.write(m);
        }
    }

    private static void collectorList(MessageStream stream) throws Exception {
        for (int i = 0; i < vus.length; i++)
            collector(stream, "vu" + i, i + 1 < vus.length ? Message.RETRY : Message.ACCEPT, new VU[] { vus[i] });
    }

    private static void collector(MessageStream stream, String name, char kind, VU[] measured) throws Exception {
        Message m = new Message();
        if (kind == Message.RETRY)
            m.appendRetry();
        else
            m.appendAccept();
        appendReading(m, name, measured);
        stream.write(m);
    }

    private static void appendReading(Message m, String name, VU[] measured) throws Exception {
        long total = 0;
        for (VU vu : measured)
            synchronized (vu) { total += vu.total; }
        int iterations = iterations(measured);
        m.appendString(name);
        m.appendInt(2);
        m.appendString("iterations");
        m.appendDouble((double) iterations);
        m.appendString("mean duration");
        m.appendDouble(iterations == 0 ? 0.0 : (double) total / iterations);
    }

    private static int iterations(VU[] measured) {
        int n = 0;
        for (VU vu : measured)
            synchronized (vu) { n += vu.iteration; }
        return n;
    }

    private static int elapsed() {
        return (int) (System.currentTimeMillis() - START);
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
