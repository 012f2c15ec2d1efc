/*
 * Stand-in for a running instance of the functional test tool, which the injector's stop call
 * (s) tells to quit over XML-RPC. It is not the tool; it serves XML-RPC over HTTP on one port
 * and, on the method Quit, answers a methodResponse and exits. Any other method gets a fault.
 *
 * Run with the JDK's source launcher:
 *   java stubs/FunctionalToolInstance.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionalToolInstance {
    private static final Pattern METHOD = Pattern.compile("<methodName>\\s*([^<\\s]*)\\s*</methodName>");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Matcher matcher = METHOD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String method = matcher.find() ? matcher.group(1) : "";
            boolean quit = method.equals("Quit");
            String body = quit
                    ? "<params><param><value><boolean>1</boolean></value></param></params>"
                    : "<fault><value><struct><member><name>faultCode</name><value><int>1</int></value></member>"
                      + "<member><name>faultString</name><value><string>Unknown method " + method
                      + "</string></value></member></struct></value></fault>";
            byte[] response = ("<?xml version=\"1.0\"?><methodResponse>" + body + "</methodResponse>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
            if (quit) {
                System.out.println("Quit received on port " + port);
                System.exit(0);
            }
        });
        server.start();
        System.out.println("Functional tool instance on port " + port);
    }
}
