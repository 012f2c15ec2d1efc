/*
 * Drives each file transfer action through call p as a controller would. The action message
 * follows on the same connection. Query (1) lists the files that differ, put (2) stores plain or
 * gzipped data, create (3) zips a directory, and get (4) streams a file from an offset. The get
 * test uses the zip that create made, and after sending it the zip is expected to be deleted. File
 * contents come from a Random seeded with the size, so two calls with the same size give the same
 * bytes.
 */
package com.valvatix.injector;

import static com.valvatix.injector.InjectorProcess.request;
import static com.valvatix.injector.InjectorProcess.result;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File transfer (call p): each action as a controller uses it. */
class FileTransferTest extends InjectorTestCase {
	/** Opens a file transfer connection and sends the action message. */
	private static MessageStream transfer(Message action) throws Exception {
		MessageStream stream = injector.connect();
		stream.write(request('p'));
		stream.write(action);
		return stream;
	}

	/**
	 * Deterministic content: content(3000) always returns the same 3000 bytes, so a test can
	 * rebuild expected data or must alter a byte to get a different file.
	 */
	private static byte[] content(int size) {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	@Test
	void queryListsMissingAndChangedFiles(@TempDir Path dir) throws Exception {
		byte[] bytes = content(3000);
		// Every query entry carries the uppercase SHA-1 hex and length of the 3000-byte content,
		// so only the file named current matches on all counts.
		String sha1 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
		Path current = Files.write(dir.resolve("current"), bytes);
		Path shorter = Files.write(dir.resolve("shorter"), content(10));
		byte[] other = content(3000);
		// Same seed, so without this change the file would equal current.
		other[0]++;
		Path changed = Files.write(dir.resolve("changed"), other);
		// With its length and time equal to current's, only the hash can show that this file
		// differs.
		changed.toFile().setLastModified(current.toFile().lastModified());
		Path missing = dir.resolve("missing");

		Message query = request('1', 4);
		for (Path path : List.of(current, shorter, changed, missing)) {
			query.appendString(path.toString());
			query.appendString(sha1);
			query.appendInt(bytes.length);
		}
		Message reply = transfer(query).read();
		assertEquals("A", result(reply));
		// Current is left out; shorter differs in length, changed in hash, and missing does not
		// exist, and they come back in query order.
		assertEquals(List.of(shorter.toString(), changed.toString(), missing.toString()), reply.getStringList());
	}

	private static void putFile(MessageStream stream, Path path, boolean zipped, byte[] bytes) throws Exception {
		Message header = new Message();
		header.appendString(path.toString());
		header.appendBoolean(zipped);
		// The header gives the byte count, then the raw bytes go straight to the output stream
		// without a message wrapper, so the count must match exactly.
		header.appendInt(bytes.length);
		stream.write(header);
		stream.getOutputStream().write(bytes);
	}

	@Test
	void putStoresPlainAndGzippedFiles(@TempDir Path dir) throws Exception {
		byte[] bytes = content(5000);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write(bytes);
		}
		Path plain = dir.resolve("new/folder/plain.bin");
		Path inflated = dir.resolve("other/inflated.bin");

		// Put action for two files; both target directories do not exist yet and must be created.
		MessageStream stream = transfer(request('2', 2, 1024));
		putFile(stream, plain, false, bytes);
		putFile(stream, inflated, true, zipped.toByteArray());

		assertEquals("A", result(stream.read()));
		assertArrayEquals(bytes, Files.readAllBytes(plain));
		assertArrayEquals(bytes, Files.readAllBytes(inflated));
		// The gzipped upload must be stored inflated under the given name, with no .gz copy left
		// behind.
		assertFalse(Files.exists(dir.resolve("other/inflated.bin.gz")));
	}

	@Test
	void createZipThenGetIt(@TempDir Path dir) throws Exception {
		Path target = dir.resolve("results");
		Files.createDirectories(target.resolve("run1"));
		Files.write(target.resolve("run1/log.txt"), content(2000));
		Files.write(target.resolve("summary.csv"), content(500));

		// Create zip of the results directory: the reply gives the zip's path and length, the zip
		// must sit beside the directory as results.zip, and the directory itself must be removed.
		Message created = transfer(request('3', target.toString(), 6)).read();
		assertEquals("A", result(created));
		Path zip = Path.of(created.getString());
		long length = created.getInt();
		assertEquals(dir.resolve("results.zip"), zip);
		assertEquals(Files.size(zip), length);
		assertFalse(Files.exists(target));
		try (ZipFile zipFile = new ZipFile(zip.toFile())) {
			assertTrue(zipFile.getEntry("run1/log.txt") != null && zipFile.getEntry("summary.csv") != null);
		}

		byte[] expected = Files.readAllBytes(zip);
		// Get from offset 100: the stream must carry the remaining length − 100 bytes, equal to
		// the zip from byte 100 onward.
		MessageStream stream = transfer(request('4', zip.toString(), 100, 256));
		byte[] received = new byte[(int) length - 100];
		stream.getInputStream().readFully(received);
		assertArrayEquals(java.util.Arrays.copyOfRange(expected, 100, expected.length), received);
		// Waits up to five seconds, fifty steps of 100 ms, for the injector to delete the zip
		// after sending it.
		for (int i = 0; i < 50 && Files.exists(zip); i++)
			Thread.sleep(100);
		assertFalse(Files.exists(zip));
	}

	@Test
	void unknownActionFails() throws Exception {
		assertTrue(result(transfer(request('9')).read()).endsWith("Invalid file transfer type: 9"));
	}
}
