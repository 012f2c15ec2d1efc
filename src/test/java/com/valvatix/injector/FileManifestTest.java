/*
 * Checks how FileManifest writes and reads a file's path, size and time, both in the local format
 * and in the raw layout that load reads. It also checks the comparison with a file on disk and the
 * resuming of a download from an existing .part file.
 */
package com.valvatix.injector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManifestTest {
	@TempDir
	Path dir;

	@Test
	void saveLocalThenLoadLocal() throws Exception {
		File saved = dir.resolve("manifest").toFile();
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(saved))) {
			// A relative path with a non-ASCII character goes through saveLocal and loadLocal, and
			// comes back absolute, resolved against the working directory.
			new FileManifest("relative/näme.txt", 123, 456).saveLocal(out);
		}
		try (FileInputStream in = new FileInputStream(saved)) {
			FileManifest loaded = FileManifest.loadLocal(in);
			assertEquals(new File("relative/näme.txt").getAbsolutePath(), loaded.getPath());
			assertEquals(123, loaded.getSize());
		}
	}

	@Test
	void loadReadsFullLayoutAndEmptyGivesNull() throws Exception {
		File full = dir.resolve("full").toFile();
		byte[] path = "/data/run/file.bin".getBytes("utf-8");
		// The layout load reads is an int byte count, the UTF-8 path bytes, then two longs; for
		// this 18-byte path that makes 4 + 18 + 8 + 8 = 38 bytes.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(full))) {
			out.writeInt(path.length);
			out.write(path);
			out.writeLong(789);
			out.writeLong(1700000000);
		}
		try (FileInputStream in = new FileInputStream(full)) {
			assertEquals(new FileManifest("/data/run/file.bin", 789, 1700000000), FileManifest.load(in));
		}
		File empty = Files.createFile(dir.resolve("empty")).toFile();
		try (FileInputStream in = new FileInputStream(empty)) {
			// An empty stream gives null rather than an exception.
			assertNull(FileManifest.load(in));
		}
	}

	@Test
	void existsAndIsUpToDate() throws Exception {
		Path file = Files.write(dir.resolve("data.bin"), new byte[50]);
		// File times are in milliseconds, but the manifest holds seconds, so the division keeps
		// the same-second case equal.
		long seconds = file.toFile().lastModified() / 1000;
		// Up to date needs three things: the file exists, its size matches and its time matches.
		// Here a missing file, a size of 51 for a 50-byte file, and a time ten seconds late each
		// fail.
		assertFalse(new FileManifest(dir.resolve("missing").toString(), 50, seconds).existsAndIsUpToDate());
		assertFalse(new FileManifest(file.toString(), 51, seconds).existsAndIsUpToDate());
		assertFalse(new FileManifest(file.toString(), 50, seconds + 10).existsAndIsUpToDate());
		assertTrue(new FileManifest(file.toString(), 50, seconds).existsAndIsUpToDate());
	}

	@Test
	void preparePartFileGivesResumeOffset() throws Exception {
		Path target = Files.createFile(dir.resolve("big.zip"));
		// A 40-byte .part file beside the target is taken as a partial download of the 100-byte
		// file, so the download must resume at offset 40.
		Files.write(dir.resolve("big.zip.part"), new byte[40]);
		FileManifest manifest = new FileManifest(target.toString(), 100, 0);
		manifest.preparePartFile();
		assertTrue(manifest.isPartFile());
		assertEquals(40, manifest.getOffset());
	}
}
