/*
 * Stand-in for a VU listener: the outside program that starts VU engines for the injector in
 * VU-listener mode (-l). It is not the real listener; it registers its session in the shared
 * data server and starts each command line it is sent as a process.
 *
 * Run with the JDK's source launcher against the built classes:
 *   SDSERVER=localhost:5099 java -cp target/classes stubs/VUListener.java SESSION_ID PORT
 * It sets the shared data key SESSION_ID to PORT. Each connection sends call S with a command
 * line (every argument in double quotes); it answers call A and the pid, or call F and a fail
 * with the reason.
 */
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;
import com.valvatix.messaging.SharedData;
import com.valvatix.messaging.SharedDataImpl;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VUListener {
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        String session = args[0];
        int port = Integer.parseInt(args[1]);
        ServerSocket server = new ServerSocket(port);

        String[] sdServer = System.getenv().getOrDefault("SDSERVER", "127.0.0.1:5099").split(":");
        SharedData sharedData = new SharedDataImpl(sdServer[0], sdServer.length > 1 ? Integer.parseInt(sdServer[1]) : 5099);
        sharedData.set(session, Integer.toString(port));
        System.out.println(String.format("VU listener session %s registered on port %d", session, port));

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
            Message request = stream.read();
            Message reply = new Message();
            try {
                if (request.getCall() != 'S')
                    throw new IllegalArgumentException("Expected call S");
                List<String> command = new ArrayList<String>();
                Matcher matcher = ARGUMENT.matcher(request.getString());
                while (matcher.find())
                    command.add(matcher.group(1));
                Process process = new ProcessBuilder(command).inheritIO().start();
                reply.appendCall('A');
                reply.appendInt(process.pid());
            } catch (Exception e) {
                reply = new Message();
                reply.appendCall('F');
                reply.appendFailWithReason(e.toString());
            }
            stream.write(reply);
            socket.close();
        } catch (Exception e) {
            // the injector went away
        }
    }
}
