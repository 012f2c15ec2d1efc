/*
 * Starts an injector process in TLS mode (-s) and in signed-request mode (-v) and checks what it
 * answers. Each test owns its process in try-with-resources, so the process is closed even when an
 * assertion fails. An accepted 'x' call answers "A" followed by the int 8. In signed mode, sign
 * appends an RSA signature to a request. Only requests signed with the private half of the key
 * passed in the environment are accepted.
 */
package com.valvatix.injector;

import static com.valvatix.injector.InjectorProcess.request;
import static com.valvatix.injector.InjectorProcess.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

/** The injector started with -s (TLS) and with -v (signed requests). */
class SecureConnectionTest {

	@Test
	void tlsListenerAnswers() throws Exception {
		try (InjectorProcess injector = InjectorProcess.start("-s")) {
			Message reply = injector.call(request('x'));
			assertEquals("A", result(reply));
			assertEquals(8, reply.getInt());

			// The project's own TLS client checks the certificate: the injector's self-signed one is refused.
			MessageStream stream = MessageStream.createSecureClientStream("localhost", injector.port, 1);
			// Creating the stream does not throw; the refused certificate shows up as a handshake
			// failure on the first write.
			assertThrows(SSLHandshakeException.class, () -> stream.write(request('x')));
		}
	}

	/** The request followed by its SHA256withRSA signature, as a signing controller sends it. */
	private static Message sign(Message request, PrivateKey key) throws Exception {
		// The signature covers the bytes after the header up to the message length. Its bytes are
		// appended after those, so with a 2048-bit key the sent message is 256 bytes longer.
		byte[] buffer = request.getOutBuffer();
		int length = request.getOutBufferLength();
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(buffer, Message.MESSAGE_HEADER_LEN, length - Message.MESSAGE_HEADER_LEN);
		byte[] signed = signature.sign();
		byte[] out = Arrays.copyOf(buffer, length + signed.length);
		System.arraycopy(signed, 0, out, length, signed.length);
		return new Message(out, out.length);
	}

	@Test
	void onlyRequestsSignedWithTheKeyAreAnswered() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		KeyPair other = generator.generateKeyPair();
		// getEncoded gives the X.509 encoding of the RSA public key, which is passed
		// Base64-encoded in the environment.
		Map<String, String> env = Map.of("EPP_INJECTOR_KEY", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
		try (InjectorProcess injector = InjectorProcess.start(env, List.of(), "-v")) {
			Message reply = injector.call(sign(request('x'), pair.getPrivate()));
			assertEquals("A", result(reply));
			assertEquals(8, reply.getInt());

			// An unsigned request must be refused, but only its "f:" prefix is pinned. A request
			// signed with the wrong key must get the exact denial text.
			assertTrue(result(injector.call(request('x'))).startsWith("f:"));
			assertEquals("f:Access denied, invalid signature", result(injector.call(sign(request('x'), other.getPrivate()))));
		}
	}

	@Test
	void signedModeWithoutKeyDoesNotStart() throws Exception {
		// The process must exit on its own within 30 seconds. Its output must name the missing
		// variable and must never show the listener exiting.
		try (InjectorProcess injector = InjectorProcess.launch(Map.of(), List.of(), "-v")) {
			assertTrue(injector.process.waitFor(30, TimeUnit.SECONDS));
			assertTrue(injector.awaitOutput("EPP_INJECTOR_KEY environment variable not found", 5000), injector.output());
			assertFalse(injector.output().contains("Listener exiting"));
		}
	}
}
