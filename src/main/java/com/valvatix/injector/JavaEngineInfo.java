/*
 * Turns a Java engine launch request into a java command line. readRequest reads the message
 * fields in order, then appends the java executable, -cp with the joined class path, a -D option
 * per runtime property, the runtime options and finally the program arguments. Class path entries
 * that do not exist as given are looked up under the directory that follows -cacheHome in the
 * program arguments.
 */
package com.valvatix.injector;

import com.sun.jna.Platform;
import com.velraren.exception.BadValueException;
import com.valvatix.messaging.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The launch configuration of a Java Test Execution Engine (also described as a VU)
 */
public class JavaEngineInfo extends EngineInfo {
    private static final Logger logger = LogManager.getLogger(JavaEngineInfo.class);

    @Override
    public void readRequest(Message request) throws BadValueException, IOException, InterruptedException {
        // Fields are read strictly in wire order: port, program args, key, environment, java home,
        // class path, options, properties. Reordering any read shifts every later field. The
        // program args are held back so they land last on the command line.
        setEnginePort((int)request.getInt());
        List<String> programArgs = request.getStringList();
        setKey(request.getString());
        setEnvironment(request.getDictionary());
        File javaHome = new File(request.getString());
        List<String> classPath = request.getStringList();
        List<String> runtimeOptions = request.getStringList();
        Map<String, String> runtimeProperties = request.getDictionary();
        
		getCommandLineArguments().add(getJavaExe(javaHome)); // JRE to use
		getCommandLineArguments().add("-cp"); // Add the class path argument
		StringBuilder classPathBuilder = new StringBuilder();
		for (int i = 0; i < classPath.size(); i++) {
		    File jar = new File(classPath.get(i));
		    // A relative or missing entry is retried under the cache home, so getCacheHome is only
		    // consulted, and can only throw, when some entry is absent as given.
		    if (!jar.exists())
		        jar = new File(getCacheHome(programArgs), classPath.get(i));
		    
			// Use forward-slash path separator to avoid escaping backslash
			classPathBuilder.append(jar.getAbsolutePath().replace('\\', '/'));
			// The separator goes only between entries: for a.jar and b.jar on Windows the result
			// looks like C:/x/a.jar;C:/x/b.jar, with no trailing separator.
			if (i + 1 < classPath.size())
			    classPathBuilder.append(getClassPathSeparator());
		}
		getCommandLineArguments().add(classPathBuilder.toString()); // Class path

		// Add the dynamic runtime system properties
		for (Map.Entry<String, String> each : runtimeProperties.entrySet())
            getCommandLineArguments().add(String.format("-D%s=%s", each.getKey(), each.getValue()));
		
		// Add the dynamic runtime options
		getCommandLineArguments().addAll(runtimeOptions);

		// Add the program arguments
		getCommandLineArguments().addAll(programArgs); 
    }

    private String getCacheHome(List<String> args) throws BadValueException {
        // The loop stops one short of the end because the value is the next element. For [-x,
        // -cacheHome, /c] the match at index 1 returns /c, while a trailing -cacheHome with no
        // value falls through to the exception.
        for (int i = 0; i < args.size() - 1; i++)
            if (args.get(i).equals("-cacheHome"))
                return args.get(i + 1);
        throw new BadValueException("No cacheHome in argument list");
    }
    
    private String getJavaExe(File javaHome) throws IOException, InterruptedException {
        // Use the user specified java if it exists
        File javaExe;
        if (javaHome.exists()) {
            logger.info(String.format("Using user-specifed java home: %s", javaHome.getPath()));
            javaExe = new File(javaHome, "bin/java");
        } else if (Platform.isMac()) { // Ask the system for the java home
            // waitFor lets the tool finish before its printed path is read, and trim drops the
            // trailing newline.
            Process p = Runtime.getRuntime().exec("/usr/libexec/java_home");
            p.waitFor();
            String javaPath = readInputStream(p.getInputStream()).trim();
            logger.info(String.format("Using java home: %s", javaPath));
            javaExe = new File(javaPath, "bin/java");
        } else {
            logger.info(String.format("Using java home: %s", System.getProperty("java.home")));
            javaExe = new File(System.getProperty("java.home"), "bin/java");
        }
        return javaExe.getAbsolutePath();
    }

    private static char getClassPathSeparator() {
        if (Platform.isWindows())
            return ';';
        return ':';
    }

    private static String readInputStream(InputStream inputStream) throws IOException {
        InputStreamReader reader = new InputStreamReader(inputStream);
        try {
            char[] buffer = new char[1024];
            StringBuilder out = new StringBuilder();
            int bytesRead;
            while ((bytesRead = reader.read(buffer)) > 0)
                out.append(buffer, 0, bytesRead);
            return out.toString();
        } finally {
            reader.close();
        }
    }
}
