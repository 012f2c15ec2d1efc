/*
 * Stand-in for EC2, the cloud service that the injector's EC2 mode (-e) talks to through the
 * AWS SDK. It is not EC2: it serves the instance metadata that the SDK reads (plain http) and
 * the EC2 API call CreateTags (https, with a self-signed key that keytool makes at its start),
 * keeps each instance's tags, and prints every tag it sets ("Tag INSTANCE KEY=VALUE").
 * GET /tags on the metadata port lists the tags kept.
 *
 * Run with the JDK's source launcher:
 *   java stubs/EC2Stub.java [METADATA_PORT] [API_PORT]        (defaults 39080 and 39443)
 * The SDK sends its EC2 calls to localhost:39443 when stubs/ec2 is on the injector's class path
 * (its endpoints.json names region stub-local-1, which the identity document here gives). See
 * README.md for the injector's command line against it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EC2Stub {
    private static final String INSTANCE_ID = "i-0123456789abcdef0";
    private static final String REGION = "stub-local-1";
    private static final String ROLE = "injector-role";
    private static final String PASSWORD = "stub-password";
    private static final Map<String, Map<String, String>> tags = new TreeMap<String, Map<String, String>>();

    public static void main(String[] args) throws Exception {
        int metadataPort = args.length > 0 ? Integer.parseInt(args[0]) : 39080;
        int apiPort = args.length > 1 ? Integer.parseInt(args[1]) : 39443;

        HttpServer metadata = HttpServer.create(new InetSocketAddress("localhost", metadataPort), 0);
        metadata.createContext("/", EC2Stub::metadata);
        metadata.start();

        HttpsServer api = HttpsServer.create(new InetSocketAddress("localhost", apiPort), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        api.createContext("/", EC2Stub::api);
        api.start();
        System.out.println(String.format("EC2 stand-in: metadata on http://localhost:%d, API on https://localhost:%d", metadataPort, apiPort));
    }

    private static void metadata(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String body;
        // This stub serves the token for any method and ignores the TTL header, unlike EC2's
        // metadata service, which issues tokens only on PUT.
        if (path.equals("/latest/api/token"))
            body = "stub-token-" + now.getEpochSecond();
        else if (path.equals("/latest/meta-data/instance-id"))
            body = INSTANCE_ID;
        else if (path.equals("/latest/dynamic/instance-identity/document"))
            body = String.format("{\"instanceId\":\"%s\",\"region\":\"%s\",\"availabilityZone\":\"%sa\"}", INSTANCE_ID, REGION, REGION);
        else if (path.equals("/latest/meta-data/iam/security-credentials/"))
            body = ROLE;
        else if (path.equals("/latest/meta-data/iam/security-credentials/" + ROLE))
            body = String.format("{\"Code\":\"Success\",\"LastUpdated\":\"%s\",\"Type\":\"AWS-HMAC\",\"AccessKeyId\":\"STUBACCESSKEY\","
                    + "\"SecretAccessKey\":\"stub-secret\",\"Token\":\"stub-session-token\",\"Expiration\":\"%s\"}", now, now.plus(6, ChronoUnit.HOURS));
        else if (path.equals("/tags"))
            body = listTags();
        else {
            respond(exchange, 404, "Not found");
            return;
        }
        respond(exchange, 200, body);
    }

    private static synchronized String listTags() {
        StringBuilder list = new StringBuilder();
        tags.forEach((instance, kept) -> kept.forEach((key, value) -> list.append(String.format("%s %s=%s%n", instance, key, value))));
        return list.toString();
    }

    /** EC2's query API: a form post; only CreateTags is served. */
    private static void api(HttpExchange exchange) throws java.io.IOException {
        // This stub checks no request signature or credentials, unlike EC2, which rejects unsigned
        // calls.
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        if (!"CreateTags".equals(form.get("Action"))) {
            respond(exchange, 400, "<Response><Errors><Error><Code>InvalidAction</Code><Message>Only CreateTags is served</Message>"
                    + "</Error></Errors><RequestID>stub</RequestID></Response>");
            return;
        }
        synchronized (EC2Stub.class) {
            // This stub accepts and keeps tags for any resource id, unlike EC2, which rejects ids
            // of instances that do not exist.
            for (int r = 1; form.containsKey("ResourceId." + r); r++) {
                Map<String, String> kept = tags.computeIfAbsent(form.get("ResourceId." + r), k -> new TreeMap<String, String>());
                for (int t = 1; form.containsKey("Tag." + t + ".Key"); t++) {
                    String key = form.get("Tag." + t + ".Key");
                    String value = form.getOrDefault("Tag." + t + ".Value", "");
                    kept.put(key, value);
                    System.out.println(String.format("Tag %s %s=%s", form.get("ResourceId." + r), key, value));
                }
            }
        }
        respond(exchange, 200, "<CreateTagsResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">"
                + "<requestId>stub-request</requestId><return>true</return></CreateTagsResponse>");
    }

    private static void respond(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A self-signed key for localhost, made by the JDK's keytool. */
    private static SSLContext sslContext() throws Exception {
        File store = File.createTempFile("ec2-stub", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-noprompt", "-keyalg", "RSA", "-alias", "stub", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        store.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
