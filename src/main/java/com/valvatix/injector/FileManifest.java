/*
 * Describes one file by path, expected size and modification time in seconds, and checks a local
 * copy against that description. Entries are read from a binary layout (int path length, UTF-8
 * path, long size, long time), and local entries are written without the time. For an empty target
 * file, it finds a sibling .part file and records its length as the resume offset.
 */
package com.valvatix.injector;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class FileManifest {

	private File file;
	private long size;
	private long modificationTime;
	private File partFile = null;
	private long offset = 0;
	private int originalIndex = 0;

	public FileManifest(String path, long size, long modificationTime) {
		this.file = new File(path);
		this.size = size;
		this.modificationTime = modificationTime;
	}

	public void setOriginalIndex(int originalIndex) {
		this.originalIndex = originalIndex;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		FileManifest other = (FileManifest) obj; 
		// Offset is part of equality, so the same file with a different resume offset is not
		// equal.
		return 	file.getAbsolutePath().equals(other.file.getAbsolutePath()) && 
				size == other.size && 
				modificationTime == other.modificationTime &&
				offset == other.offset;
	}
	
	public boolean isPartFile() {
		return partFile != null;
	}
	
	public void preparePartFile() {
		if (!file.exists())
			return;
		// A zero-length target counts as not yet fetched. With size 100, a 40-byte .part gives
		// offset 40, while a missing .part or one of 100 or more bytes leaves offset 0.
		if (file.length() == 0) {
			partFile = new File(getPath() + ".part");
			long curSize = partFile.length();
			if (curSize < size)
				offset = curSize;
		}
	}
	
	public boolean existsAndIsUpToDate() {
		if (!file.exists())
			return false;
		long lastModified = file.lastModified();
		// lastModified is in milliseconds and the manifest time in seconds, so 1 700 000 000 500
		// ms becomes 1 700 000 000. A local file newer than the manifest still counts as current.
		if (lastModified/1000 < modificationTime)
			return false;
		if (file.length() != size)
			return false;
		return true;
	}

	public long getOffset() {
		return offset;
	}

	public String getPath() {
		return file.getPath();
	}

	public String getExtension() {
		return getExtension(file.getAbsolutePath());
	}

	public static String getExtension(String path) {
		// Uses the last dot anywhere in the absolute path, so /a.b/c yields "b/c".
		int extPos = path.lastIndexOf(".");
		if (extPos == -1)
			return "";
		return path.substring(extPos + 1).toLowerCase();
	}

	public long getSize() {
		return size;
	}

	public boolean existsParentDirectory() {
		return file.getParentFile().exists(); 
	}
	
	public void mkDirs() throws IOException {
		if (existsParentDirectory())
			return;
		if (!file.getParentFile().mkdirs()) {
			throw new IOException(String.format("Failed to create directory %s", file.getParent()));
		}
	}

	public void addZipExtension() {
		file = new File(getPath() + ".zip");
	}

	/**
	 * Reads four bytes as a big-endian int, ByteBuffer's default order, the same order
	 * getIntBuffer writes.
	 */
	private static int getInt(FileInputStream stream) throws IOException {
		byte [] intBuff = {0,0,0,0};
		stream.read(intBuff);
		return ByteBuffer.wrap(intBuff).getInt();
	}

	private static long getLong(FileInputStream stream) throws IOException {
		byte [] longBuff = {0, 0, 0, 0, 0, 0, 0, 0};
		stream.read(longBuff);
		return ByteBuffer.wrap(longBuff).getLong();
	}

	private byte [] getIntBuffer(int simpleInt) throws UnsupportedEncodingException {
		byte [] intBuff = ByteBuffer.allocate(4).putInt(simpleInt).array();
		assert(intBuff.length == 4);
		return intBuff;
	}

	private byte [] getLongBuffer(long simpleLong) throws UnsupportedEncodingException {
		byte [] longBuff = ByteBuffer.allocate(8).putLong(simpleLong).array();
		assert(longBuff.length == 8);
		return longBuff;
	}

	public static FileManifest load(FileInputStream stream) throws IOException {
		long fileSize = stream.getChannel().size();
		if (fileSize == 0) { 
			return null;
		}
		int pathSize = getInt(stream);
		byte [] pathBuff = new byte[pathSize];
		stream.read(pathBuff);
		String path = new String(pathBuff, "utf-8");
		long size = getLong(stream);
		long modificationTime = getLong(stream);
		return new FileManifest(path, size, modificationTime);
	}

	public static FileManifest loadLocal(FileInputStream stream) throws IOException {
		long fileSize = stream.getChannel().size();
		if (fileSize == 0) { 
			return null;
		}
		int pathSize = getInt(stream);
		byte [] pathBuff = new byte[pathSize];
		stream.read(pathBuff);
		String path = new String(pathBuff, "utf-8");
		long size = getLong(stream);
		// Local entries store no modification time, so it is set to 0.
		return new FileManifest(path, size, 0);
	}

	public void saveLocal(BufferedOutputStream stream) throws IOException {
		// Writes the absolute path even if the manifest was built from a relative one, then the
		// size, and flushes so the entry reaches the underlying stream.
		byte [] pathBuff = file.getAbsolutePath().getBytes("utf-8");
		stream.write(getIntBuffer(pathBuff.length));
		stream.write(pathBuff);
		stream.write(getLongBuffer(size));
		stream.flush();
	}

	public int getOriginalIndex() {
		return originalIndex;
	}

	public File getParentDirectory() {
		return file.getParentFile();
	}
}
