/*
 * Stand-in for the shared data server: the outside program that keeps named lists and values
 * for the injector in VU-listener mode (-l) and for the VU listeners. It is not the real
 * server; it serves every call that SharedDataImpl sends, one request message each, over the
 * project's own Message/MessageStream protocol, and keeps the data in memory.
 *
 * Run with the JDK's source launcher against the built classes:
 *   java -cp target/classes stubs/SharedDataServer.java [PORT]      (default 5099)
 * and point the injector and the VU listeners at it with SDSERVER=localhost:PORT.
 */
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SharedDataServer {
    private static final int NO_SUCH_VALUE = 14;
    private static final long START = System.currentTimeMillis();
    private static final Map<String, LinkedList<String>> data = new HashMap<String, LinkedList<String>>();

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 5099);
        System.out.println("Shared data server on port " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            Thread thread = new Thread(() -> serve(socket));
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void serve(Socket socket) {
        try {
            MessageStream stream = MessageStream.createMessageStreamFromSocket(socket);
            while (true)
                stream.write(answer(stream.read()));
        } catch (Exception e) {
            // the client closed the connection
        }
    }

    private static Message answer(Message request) throws Exception {
        char call = request.getCall();
        String key = request.hasMore() ? request.getString() : null;
        Message reply = new Message();
        synchronized (data) {
            switch (call) {
                case 'a': list(key).addFirst(request.getString()); break;
                case 'b': list(key).addLast(request.getString()); break;
                case 'g':
                    if (key == null)
                        data.clear();
                    else
                        data.remove(key);
                    break;
                case 'i': set(key, request.getString()); break;
                case 'j': {
                    LinkedList<String> values = data.get(key);
                    int value = (values == null || values.isEmpty() ? 0 : Integer.parseInt(values.getFirst()))
                            + Integer.parseInt(request.getString());
                    set(key, Integer.toString(value));
                    reply.appendAccept();
                    reply.appendInt(value);
                    return reply;
                }
                case 'c': case 'd': case 'e': case 'f': case 'h':
                    return read(call, key, request.getInt());
                default:
                    reply.appendFailWithReason("Unknown shared data call " + call);
                    return reply;
            }
            data.notifyAll();
        }
        reply.appendAccept();
        return reply;
    }

    private static LinkedList<String> list(String key) {
        return data.computeIfAbsent(key, k -> new LinkedList<String>());
    }

    private static void set(String key, String value) {
        LinkedList<String> values = new LinkedList<String>();
        values.add(value);
        data.put(key, values);
    }

    /** Waits up to the timeout for a value; called holding the lock on data. */
    private static Message read(char call, String key, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (data.get(key) == null || data.get(key).isEmpty()) {
            long remaining = end - System.currentTimeMillis();
            if (remaining <= 0)
                return noSuchValue(key);
            data.wait(remaining);
        }
        LinkedList<String> values = data.get(key);
        String value;
        switch (call) {
            case 'c': value = values.removeFirst(); break;
            case 'd': value = values.removeLast(); break;
            case 'f': value = values.getLast(); break;
            default: value = values.getFirst(); break;
        }
        Message reply = new Message();
        reply.appendAccept();
        reply.appendString(value);
        return reply;
    }

    /** A remote exception as Message.getReturnFromCall reads it: E, time, code, message, detail. */
    private static Message noSuchValue(String key) throws Exception {
        Message body = new Message();
        body.appendInt(System.currentTimeMillis() - START);
        body.appendInt(NO_SUCH_VALUE);
        body.appendString("No such value");
        body.appendString(key);
        byte[] bytes = body.getOutBuffer();
        int length = body.getOutBufferLength();
        byte[] out = new byte[length + 1];
        System.arraycopy(bytes, 0, out, 0, Message.MESSAGE_HEADER_LEN);
        out[Message.MESSAGE_HEADER_LEN] = 'E';
        System.arraycopy(bytes, Message.MESSAGE_HEADER_LEN, out, Message.MESSAGE_HEADER_LEN + 1, length - Message.MESSAGE_HEADER_LEN);
        return new Message(out, out.length);
    }
}
