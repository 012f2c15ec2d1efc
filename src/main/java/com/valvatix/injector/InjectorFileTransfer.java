/*
 * Handles file-transfer sessions. After the factory has consumed the 'p' request, a second
 * message's call selects one of four operations. A query compares each listed local file's size
 * and then its SHA-1 against the client's values and replies with the paths that need sending. A
 * put reads a header message per file followed by that file's raw bytes straight off the input
 * stream, gunzipping when flagged. Create-zip runs an external archiver over a directory, deletes
 * the directory and reports the archive's path and length. Get-zip streams the archive's raw bytes
 * from an offset, then deletes it.
 */
package com.valvatix.injector;

import com.sun.jna.Platform;
import com.velraren.exception.BadValueException;
import com.velraren.exception.FCInternalError;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import jakarta.xml.bind.annotation.adapters.HexBinaryAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manage file transfer
 *  
 * Format of message request:
 *  | 0x2 | p |
 *   | '1' -> Query required files
 *   | '2' -> Send files
 *   | '3' -> Create a zip file
 *   | '4' -> Get a zip file 
 *   
 * If '1':
 *   | {
 *   | STRING (path)
 *   | STRING (sha1)
 *	 | INT (length)
 *	 ...
 *   | }
 *   
 * If '2'
 *	 | INT (file count)
 *	 | INT (chunk size)
 *	 then for each file:
 *	 | STRING (path)
 *	 | BOOLEAN (isZipped)
 *	 | INT (length)
 *   | FILE 
 *   
 * If '3'
 *	 | STRING (target directory)
 *	 | INT (compression level)
 *   | 
 *   
 * If '4' 
 *   | STRING (zip file path)
 *   | INT (current offset)
 *   | INT (chunk size)
 *   
 *   
 * Format of message reply:
 *  | 0x3 | accept |
 *   | '1'   {
 *   | 		  { STRING(file path)
 *   |        }
 *   |       }
 *   
 *   | '3'
 *   | STRING (file path)
 *  | INT (length)
 * 
 * 
 */
public class InjectorFileTransfer extends InjectorConnection {
	
	/**
	 * Sub-call characters read from the second message, not from the request the factory consumed.
	 */
	private static final char QUERY_REQUIRED_FILES = '1';
	private static final char PUT_FILES = '2';
	private static final char CREATE_ZIP = '3';
	private static final char GET_ZIP = '4';
	
	/**
	 * Used only as the BufferedInputStream size in getZip (1 MiB). Network transfers use the chunk
	 * size the client sends.
	 */
	private static final int FILE_CHUNK_SIZE = 1024 * 1024;
	
	private final static Logger logger = LogManager.getLogger(InjectorFileTransfer.class);
	
	public InjectorFileTransfer(MessageStream messageStream, Message request) throws BadValueException {
		super(messageStream, request);
	}
	
	@Override
	protected void processMessages(MessageStream messageStream, Message request) throws Exception {
		
		Message message = messageStream.read();
	
		char call = message.getCall();
		
		switch (call) {
		case QUERY_REQUIRED_FILES:
			queryRequiredFiles(message, messageStream);
			break;
		case PUT_FILES:
			putFiles(message, messageStream);
			break;
		case CREATE_ZIP:
			createZip(message, messageStream);
			break;
		case GET_ZIP:
			getZip(message, messageStream);
			break;
		default:
			throw new BadValueException(String.format("Invalid file transfer type: %c", call));
		}
	}
	
	/**
	 * Sends a single accept only after every file has been written. A failure partway leaves
	 * earlier files on disk, and run then sends a failure reply.
	 */
	private void putFiles(Message message, MessageStream messageStream) throws NumberFormatException, BadValueException, FCInternalError, IOException {
		int fileCount = (int) message.getInt();
		
		int chunkSize = (int) message.getInt();
		
		for (int i = 0; i < fileCount; i++) {
			Message fileMessage = messageStream.read();
			putFile(fileMessage, messageStream, chunkSize);
		}
		
		Message response = new Message();
		response.appendAccept();
		messageStream.write(response);
	}
	
	private void putFile(Message message, MessageStream messageStream, int chunkSize) throws BadValueException, FileNotFoundException, IOException {
		String path = message.getString();
		boolean isZipped = message.getBoolean();
		// Kept as a long, so sizes are not cut down to int range when counting remaining bytes.
		long size = message.getInt();
		
		logger.info(String.format("Put file %s, isZipped=%b, size=%d", path, isZipped, size));
		File file;
		// Zipped content is first written to path plus ".gz", then inflated to path itself.
		if (isZipped) {
			file = new File(path + ".gz");
		}
		else {
			file = new File(path);
		}
		
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
		try (OutputStream out =  new BufferedOutputStream(new FileOutputStream(file))) {
			
			// The buffer is sized by the client's chunk size. Each read asks for at most
			// min(remaining, chunkSize) bytes but may return fewer, and the loop subtracts only
			// what arrived. For example, size 2,500,000 with chunk 1,048,576 asks for 1,048,576,
			// 1,048,576 and then 402,848 if every read is full.
			byte[] buffer = new byte[chunkSize];
			int bytesRead;

			for (long remaining = size; remaining > 0; remaining -= bytesRead) {
				int bytesToRead = (int) Math.min(remaining, chunkSize);
				// Raw bytes are taken directly from the underlying input stream, so exactly size
				// bytes must follow the header message. Otherwise the next messageStream.read
				// would start mid-file.
				bytesRead = messageStream.getInputStream().read(buffer, 0, bytesToRead);
				// A negative count means end of stream; the message reports how many bytes were
				// still expected.
				if (bytesRead < 0) {
					throw new EOFException(String.format("%s: the connection ended %d bytes short", path, remaining));
				}
				out.write(buffer, 0, bytesRead);
			}
		}
		
		// The .gz file is deleted only if inflation succeeds, because an exception skips the
		// delete.
		if (isZipped) {
			inflateFile(file, path);
			file.delete();
		}
	}
	
	/**
	 * Copies through an 8096-byte buffer until read reports end of data.
	 */
	private void inflateFile(File zippedFile, String destinationPath) throws IOException, FileNotFoundException {
		try (InputStream in = new GZIPInputStream(new FileInputStream(zippedFile), 8096);
			OutputStream out = new BufferedOutputStream(new FileOutputStream(destinationPath))) {
			byte[] buffer = new byte[8096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		}
	}
	
	/**
	 * The reply lists paths in request order and includes only files that are missing, a different
	 * size or a different checksum.
	 */
	private void queryRequiredFiles(Message message, MessageStream messageStream) throws NumberFormatException, BadValueException, IOException, NoSuchAlgorithmException {
		logger.info("Querying required files");
		
		int fileCount = (int) message.getInt();

		ArrayList<String> requiredFiles = new ArrayList<String>();
		
		for (int i = 0; i < fileCount; i++) {
			String path = message.getString();
			String checksum = message.getString();
			long size = message.getInt();
			
			if (!InjectorFileTransfer.existsAndIsUpToDate(new File(path), checksum, size)) {
				logger.info(String.format("%s is required", path));
				requiredFiles.add(path);
			}
		}
		
		Message response = new Message();
		response.appendAccept();
		response.appendStringList(requiredFiles);
		messageStream.write(response);
	}

	/**
	 * @param file
	 * @param checksum
	 * @param size
	 * @return True if the given file exists and all its properties match.
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean existsAndIsUpToDate(File file, String checksum, long size) throws NoSuchAlgorithmException, FileNotFoundException, IOException {
		

		// Runs the cheap checks first, existence and then length, so the whole-file SHA-1 is
		// computed only when sizes match. The checksum comparison is case-sensitive.
		if (!file.exists()) {
			return false;
		}
		
		if (file.length() != size) {
			return false;
		}
		
		String existingChecksum = calculateChecksum(file);
		
		if (!checksum.equals(existingChecksum)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Streams the file in 4096-byte reads. HexBinaryAdapter renders the digest as uppercase
	 * hexadecimal.
	 */
	private static String calculateChecksum(File file) throws NoSuchAlgorithmException, FileNotFoundException, IOException {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		
		try (InputStream inputStream = new FileInputStream(file)) {
			byte[] buffer = new byte[4096];
			int len = inputStream.read(buffer);

			while (len != -1) {
				sha1.update(buffer, 0, len);
				len = inputStream.read(buffer);
			} 	 	
		}
		return new HexBinaryAdapter().marshal(sha1.digest());
	}
	
	/**
	 * The archive is created beside the target directory and named after it, for example
	 * /data/run1 becomes /data/run1.7z on Windows or /data/run1.zip elsewhere.
	 */
	private void createZip(Message message, MessageStream messageStream) throws NumberFormatException, BadValueException, InterruptedException, IOException {
		String targetDirname =  message.getString();
		int compressionLevel = (int) message.getInt();
		
		logger.info(String.format("Creating zip in folder %s", targetDirname));
		
		File targetDir = new File(targetDirname);
	
		ArrayList<String> args = new ArrayList<String>();
		
		File zipFile;
		
		if (Platform.isWindows()) {
			zipFile = new File(targetDir.getParentFile(), String.format("%s.7z", targetDir.getName()));
			
			// The archiver path is built from an environment variable. If the variable is unset,
			// getenv returns null and File treats the child as a path relative to the working
			// directory.
			args.add(new File(System.getenv("FORECAST4HOME"), "re/7za.exe").getAbsolutePath());
			args.add("a");
			args.add("-t7z");
			args.add(String.format("-mx%d", compressionLevel));
			// exclude cache directories from the archive
			args.add("-x!*/*/*/cache");
			args.add(zipFile.getAbsolutePath());
			args.add(targetDir.getAbsolutePath() + "/*");
		}
		else {
			zipFile = new File(targetDir.getParentFile(), String.format("%s.zip", targetDir.getName()));
			
			args.add("/bin/sh");
			args.add("-c");
			// the zip file name is passed as a positional parameter so the shell never interprets it
			args.add(String.format("zip -r%d \"$1\" . && mv \"$1\" ..", compressionLevel));
			// Becomes $0 of the inline script, so the zip file name that follows becomes $1.
			args.add("sh");
			args.add(zipFile.getName());
		}
	
		logger.info(String.format("Creating zip using command: %s", String.join(" ", args)));
		
		ProcessBuilder zipper = new ProcessBuilder(args);
		// Only the non-Windows command relies on relative paths, so only it needs targetDir as the
		// working directory.
		if (!Platform.isWindows()) {
			zipper.directory(targetDir);
		}
	
		
		Process process = zipper.start();
		// Stdout is drained and discarded on its own thread so a full pipe cannot stall the
		// archiver. Stderr is collected for the error message.
		readInputStream(process.getInputStream(), null); 
		
		StringBuilder stderr = new StringBuilder();
		Thread stderrReader = readInputStream(process.getErrorStream(), stderr);
		
		logger.debug("Waiting for zip process to exit");
		int exitCode = process.waitFor();
		// Joining ensures the collected stderr is complete before it is used in the exception.
		stderrReader.join();
		logger.debug(String.format("Zip process exited with exit code %d", exitCode));
		
		if (exitCode != 0) {
			throw new IOException(stderr.toString());
		}
		
		// The source directory is removed only after the archiver exits with code 0.
		deleteDirectory(targetDir);
		
		Message response = new Message();
		response.appendAccept();
		response.appendString(zipFile.getAbsolutePath());
		// The length tells the client how many raw bytes getZip will send in total.
		response.appendInt(zipFile.length());
		messageStream.write(response);
	}
		
	/**
	 * Sends no accept or other framing message, only the file's bytes from offset to end. The
	 * receiver's only count of them is the length reported by createZip.
	 */
	private void getZip(Message message, MessageStream messageStream) throws BadValueException, IOException {
		String zipPath = message.getString();
		long offset = message.getInt();
		int chunkSize = (int) message.getInt();
		
		logger.info(String.format("Getting zip from %s", zipPath));
		
		File zipFile = new File(zipPath);
		
		try (InputStream in = new BufferedInputStream(new FileInputStream(zipFile), FILE_CHUNK_SIZE)) {
			
			// A non-zero offset lets a transfer resume partway through the archive.
			in.skip(offset);
			
			int count = 0;
			byte[] buffer = new byte[chunkSize];
			while ((count = in.read(buffer)) > 0) {
				messageStream.getOutputStream().write(buffer, 0, count);
			}
		}
		
		// The archive is deleted once streaming finishes, so a later request for the same path
		// fails with FileNotFoundException.
		zipFile.delete();
	}
	
	/**
	 * Deletes depth-first and stops at the first failure, returning false and leaving the
	 * remaining entries in place.
	 */
	private boolean deleteDirectory(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDirectory(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	/**
	 * Starts the reader thread immediately and returns it so the caller can join. A null output
	 * means the text is read and discarded.
	 */
	private static Thread readInputStream(InputStream inputStream, StringBuilder output) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStreamReader reader = new InputStreamReader(inputStream)) {
					char[] buffer = new char[1024];
					int charsRead;
					while ((charsRead = reader.read(buffer, 0, buffer.length)) > 0) {
						if (output != null) {
							output.append(buffer, 0, charsRead);
						}
					}
				}
				catch (IOException e) {
					logger.error("Failed to read input stream", e);
				}
			}
		});
		thread.start();
		return thread;
	}

}
