/*
 * Checks that a gzip stream whose compression level is changed between two writes still yields
 * every written byte, first after a flush and again after close.
 */
package com.valvatix.injector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class ConfigurableGZIPOutputStreamTest {

	@Test
	void levelChangeAndFlushKeepData() throws Exception {
		byte[] first = "first part, written at the default level ".repeat(20).getBytes();
		byte[] second = "second part, written at the best compression ".repeat(20).getBytes();
		byte[] both = new byte[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);

		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		ConfigurableGZIPOutputStream out = new ConfigurableGZIPOutputStream(sink);
		out.write(first);
		out.setLevel(Deflater.BEST_COMPRESSION);
		out.write(second);
		// Before close no gzip trailer has been written, so the check reads exactly the known
		// length instead of reading to the end; the flush must have pushed both parts through the
		// deflater.
		out.flush();
		assertArrayEquals(both, new GZIPInputStream(new ByteArrayInputStream(sink.toByteArray())).readNBytes(both.length));

		out.close();
		assertArrayEquals(both, new GZIPInputStream(new ByteArrayInputStream(sink.toByteArray())).readAllBytes());
	}
}
