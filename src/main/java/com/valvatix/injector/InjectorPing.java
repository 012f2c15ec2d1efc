/*
 * Answers a ping with a dictionary of diagnostics about the injector host: where its code runs
 * from, its build version, the Java runtime, and whether two cache directories and a tool home
 * directory named in the request are usable. Each path check returns a status string, either
 * "Verified" or a reason, instead of throwing, so one bad path does not fail the whole ping. Of
 * the diagnostics, only reading the manifest declares exceptions.
 */
package com.valvatix.injector;

import com.sun.jna.Platform;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InjectorPing extends InjectorConnection
{
	private static final Logger logger = LogManager.getLogger(InjectorPing.class);
	
	public InjectorPing(MessageStream messageStream, Message request)
	{
		super(messageStream, request);
	}

	@Override
	protected void processMessages(MessageStream messageStream, Message request) throws Exception
	{
		// Three strings are read in this order: the results directory, the file transfer
		// directory, and the tool home.
		String userHome = request.getString();
		String cacheHome = request.getString();
		String eggPlantHome = request.getString();

		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("Injector Home", getWorkingDir());
		dict.put("Injector Version", getVersionFromManifest());
		dict.put("Java Version", getJavaVersion());
		dict.put("Java Home", getJavaHome());
		dict.put("Test run results repository", getCacheDirectoryStatus(userHome));
		dict.put("File transfer repository", getCacheDirectoryStatus(cacheHome));
		dict.put("eggPlant Functional Home", getEggPlantHomeStatus(eggPlantHome));
		// Rejects the request if fields remain after the three strings, before any reply is sent.
		checkRequestReadFully();

		Message reply = new Message();
		reply.appendAccept();
		reply.appendDataDictionary(dict);
		messageStream.write(reply);
	}

	private static String getCacheDirectoryStatus(String path)
	{
		File dir = new File(path);
		// An existing plain file cannot serve as a cache directory, so it is reported immediately.
		if (dir.isFile())
		{
			return String.format("%s is a file, not a directory", dir.getAbsolutePath());
		}

		// Walk up to the nearest existing ancestor directory
		while (!dir.exists() && dir.getParentFile() != null)
		{
			dir = dir.getParentFile();
		}

		if (!dir.canWrite())
		{
			return String.format("You do not have write permission for directory %s", dir.getAbsolutePath());
		}

		return "Verified";
	}

	private static String getEggPlantHomeStatus(String eggPlantHome)
	{
		File eggPlant;
		if (Platform.isWindows())
		{
			eggPlant = new File(eggPlantHome, "runscript.bat");
		}
		else
		{
			eggPlant = new File(eggPlantHome, "runScript");
		}
		
		// Only existence is checked, not whether the script can be run.
		if (!eggPlant.exists())
		{
			return String.format("%s does not exist", eggPlant.getAbsolutePath());
		}
		
		return "Verified";
	}

	private static String getJavaHome()
	{
		return System.getProperty("java.home");
	}

	private static String getWorkingDir()
	{
		// This is the code source location, which is the jar file when packaged or the classes
		// directory otherwise.
		return InjectorPing.class.getProtectionDomain().getCodeSource().getLocation().getPath();
	}
	
	private static String getJavaVersion()
	{
		return System.getProperty("java.version");
	}

	private static String getVersionFromManifest() throws MalformedURLException, IOException
	{
		String className = InjectorPing.class.getSimpleName() + ".class";
		String classPath = InjectorPing.class.getResource(className).toString();
		// A class loaded from a jar has a resource URL such as
		// jar:file:/x/injector.jar!/com/valvatix/injector/InjectorPing.class.
		if (!classPath.startsWith("jar"))
		{
			// Not running from a jar, so there is no manifest;
			// just return a dummy version number.
			return "9.9.9.9";
		}

		// Path of the manifest in the jar containing this class
		String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";

		// Load the Manifest
		Manifest manifest = new Manifest(new URL(manifestPath).openStream());

		// Get the version
		String version = manifest.getAttributes("Info").getValue("build");
		logger.info(String.format("Got version from %s: %s", manifestPath, version));
		return version;
	}
}
