/*
 * Runs the injector in EC2 mode against a stub process that serves instance metadata and records
 * the EC2 tag calls it receives, which it prints as "Tag <instance> key=value" lines. One test
 * starts an engine and then reports test completion, and checks that the tags InUse and LastActive
 * follow these steps. The other test checks that start is refused when the metadata endpoint does
 * not answer or when the AWS SDK is absent from the class path. start waits for the stub's banner
 * before launching the injector, so the metadata endpoint is already listening.
 */
package com.valvatix.injector;

import static com.valvatix.injector.InjectorProcess.request;
import static com.valvatix.injector.InjectorProcess.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The injector with -e, against the EC2 stand-in in stubs/. */
class EC2ModeTest {
	/**
	 * Instance id that every expected tag line from the stub must contain.
	 */
	private static final String INSTANCE = "i-0123456789abcdef0";

	/** The options that point the AWS SDK at the stand-in (stubs/ec2 carries its endpoint table). */
	private static List<String> sdkOptions(int metadataPort) {
		// The stub's directory is added to the class path after the test classes; the metadata
		// override sends the SDK's instance metadata lookups to the local port.
		return List.of("-cp", InjectorProcess.CLASS_PATH + File.pathSeparator + InjectorProcess.stubPath("ec2"),
				"-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=http://localhost:" + metadataPort,
				"-Dcom.amazonaws.sdk.disableCertChecking=true");
	}

	@Test
	void tagsFollowEnginesAndTestCompleted() throws Exception {
		int metadataPort = InjectorProcess.freePort();
		// Both processes are closed by the try, which also ends the children they started.
		try (InjectorProcess ec2 = InjectorProcess.stub("EC2Stub.java", Map.of(), metadataPort, Integer.toString(metadataPort));
				InjectorProcess injector = start(ec2, metadataPort)) {
			String handshake = EngineTest.startEngine(injector, InjectorProcess.freePort(), "tagged").get("tagged");
			// LastActive is matched only by its prefix, since its full value changes with each
			// run.
			assertTrue(ec2.awaitOutput("Tag " + INSTANCE + " InUse=true", 30000), ec2.output());
			assertTrue(ec2.awaitOutput("Tag " + INSTANCE + " LastActive=20", 30000), ec2.output());
			// Call c, test completed, must be accepted and must then turn InUse back to false on
			// the instance.
			assertEquals("A", result(injector.call(request('c'))));
			assertTrue(ec2.awaitOutput("Tag " + INSTANCE + " InUse=false", 30000), ec2.output());
			// The engine is a child of the injector, but it is destroyed here by its pid from the
			// handshake.
			EngineTest.engineProcess(handshake).destroy();
		}
	}

	private static InjectorProcess start(InjectorProcess ec2, int metadataPort) throws Exception {
		assertTrue(ec2.awaitOutput("EC2 stand-in", 30000), ec2.output());
		return InjectorProcess.start(Map.of(), sdkOptions(metadataPort), "-e");
	}

	@Test
	void startIsRefusedOffEC2OrWithoutSDK() throws Exception {
		// Keeps every class path entry except those whose path contains "amazonaws", so the SDK
		// classes cannot be loaded.
		String withoutSDK = Arrays.stream(InjectorProcess.CLASS_PATH.split(File.pathSeparator))
				.filter(entry -> !entry.contains("amazonaws")).collect(Collectors.joining(File.pathSeparator));
		// Keys are the expected refusal texts and values the JVM options. freePort closes its
		// socket before returning, so nothing answers on the metadata port and the injector must
		// decide that it is not on EC2.
		Map<String, List<String>> cases = Map.of(
				"EC2 mode is only valid when executing on an EC2 instance", sdkOptions(InjectorProcess.freePort()),
				"To run in EC2 mode, you need to add the AWS java SDK to the class path", List.of("-cp", withoutSDK));
		for (Map.Entry<String, List<String>> refusal : cases.entrySet()) {
			// launch does not wait for the port, because a refused start exits instead of
			// listening; the process must end within two minutes, and its output must then hold
			// the refusal.
			try (InjectorProcess injector = InjectorProcess.launch(Map.of(), refusal.getValue(), "-e")) {
				assertTrue(injector.process.waitFor(120, TimeUnit.SECONDS));
				assertTrue(injector.awaitOutput(refusal.getKey(), 5000), injector.output());
			}
		}
	}
}
