package com.valvatix.injector;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Test helper: a child JVM (the injector's main, or a stand-in from stubs/) whose output is
 * collected, and the controller's side of the injector's protocol.
 */
class InjectorProcess implements AutoCloseable {
	static final String CLASS_PATH = System.getProperty("java.class.path");
	static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

	final Process process;
	final int port;
	private final StringBuffer _output = new StringBuffer();
	private boolean _secure;

	/** Starts the injector on a free port with these flags, and waits until it answers. */
	static InjectorProcess start(String... flags) throws Exception {
		return start(Map.of(), List.of(), flags);
	}

	static InjectorProcess start(Map<String, String> env, List<String> jvmOptions, String... flags) throws Exception {
		InjectorProcess injector = launch(env, jvmOptions, flags);
		injector.awaitPort();
		return injector;
	}

	/** Starts the injector on a free port with these flags, without waiting for it. */
	static InjectorProcess launch(Map<String, String> env, List<String> jvmOptions, String... flags) throws Exception {
		int port = freePort();
		List<String> command = new ArrayList<String>(List.of(JAVA, "-cp", CLASS_PATH));
		command.addAll(jvmOptions);
		command.add(Injector.class.getName());
		command.addAll(List.of("-p", Integer.toString(port)));
		command.addAll(Arrays.asList(flags));
		InjectorProcess injector = new InjectorProcess(command, env, port);
		injector._secure = command.contains("-s");
		return injector;
	}

	/** Starts a stand-in from stubs/ with the JDK's source launcher against the built classes. */
	static InjectorProcess stub(String file, Map<String, String> env, int port, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(JAVA, "-cp", CLASS_PATH, stubPath(file)));
		command.addAll(Arrays.asList(args));
		return new InjectorProcess(command, env, port);
	}

	static String stubPath(String file) {
		return new File("stubs", file).getAbsolutePath();
	}

	/** Only the controller's side, for an injector that runs in this JVM. */
	private InjectorProcess(int port) {
		this.process = null;
		this.port = port;
	}

	static InjectorProcess client(int port) {
		return new InjectorProcess(port);
	}

	InjectorProcess(List<String> command, Map<String, String> env, int port) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(env);
		this.process = builder.start();
		this.port = port;
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) > 0)
					_output.append(new String(buffer, 0, len));
			}
			catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	String output() {
		return _output.toString();
	}

	/** Waits until the output holds the text; false when it does not within the time. */
	boolean awaitOutput(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!output().contains(text) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		return output().contains(text);
	}

	/** Waits until the port takes a connection: a check version call for the injector. */
	void awaitPort() throws Exception {
		for (int i = 0; i < 300; i++) {
			try {
				call(request('x'));
				return;
			}
			catch (IOException e) {
				if (process != null && !process.isAlive())
					throw new IOException("exited: " + output());
				Thread.sleep(100);
			}
		}
		throw new IOException("no answer on port " + port + ": " + output());
	}

	MessageStream connect() throws Exception {
		return _secure ? MessageStream.createMessageStreamFromSocket(controllerTls().createSocket("localhost", port)) : MessageStream.createClientStream("localhost", port);
	}

	/** The controller's TLS: it takes the certificate that the injector makes anew at each start. */
	private static SSLSocketFactory controllerTls() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			public void checkClientTrusted(X509Certificate[] chain, String authType) { }
			public void checkServerTrusted(X509Certificate[] chain, String authType) { }
		} }, null);
		return context.getSocketFactory();
	}

	/** Sends one request on a new connection and reads the first reply. */
	Message call(Message request) throws Exception {
		MessageStream stream = connect();
		stream.write(request);
		return stream.read();
	}

	static Message request(char call, Object... values) throws Exception {
		Message message = new Message();
		message.appendCall(call);
		for (Object value : values) {
			if (value instanceof String)
				message.appendString((String) value);
			else if (value instanceof Boolean)
				message.appendBoolean((Boolean) value);
			else
				message.appendInt(((Number) value).longValue());
		}
		return message;
	}

	/** The reply's indication; a fail's reason is returned after it, as "f:reason". */
	static String result(Message reply) throws Exception {
		StringBuffer reason = new StringBuffer();
		char kind = reply.getReturnFromCall(reason);
		return reason.length() == 0 ? String.valueOf(kind) : kind + ":" + reason;
	}

	/** Ends the process and every process it started, by their ids. */
	@Override
	public void close() throws Exception {
		if (process == null)
			return;
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		process.waitFor();
	}
}
