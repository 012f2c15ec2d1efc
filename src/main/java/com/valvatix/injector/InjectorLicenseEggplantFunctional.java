/*
 * Handles a request to license a tool installed on this machine. It reads four strings from the
 * request, checks that the platform-specific run script exists under the given home directory,
 * runs that script with license arguments, and replies with an accept. The script location is
 * computed in one place, runScriptFile, and shared by the installation check and the command line,
 * so the two always agree. If either step fails, processMessages throws a BadValueException and no
 * accept reply is written.
 */
package com.valvatix.injector;

import com.sun.jna.Platform;
import com.velraren.exception.BadValueException;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InjectorLicenseEggplantFunctional extends InjectorConnection
{
	private static final Logger logger = LogManager.getLogger(InjectorLicenseEggplantFunctional.class);
	
	public InjectorLicenseEggplantFunctional(MessageStream messageStream, Message request)
	{
		super(messageStream, request);
	}

	@Override
	protected void processMessages(MessageStream messageStream, Message request) throws Exception
	{
		// The four strings must be read in this order (home, user, key, licensor host) because
		// each getString consumes the next field of the request.
		String eggPlantHome = request.getString();
		String licenseUser = request.getString();
		String licenseKey = request.getString();
		String licensorHost = request.getString();

		if (!isEggPlantFunctionalInstalled(eggPlantHome))
		{
			throw new BadValueException(String.format("eggPlant Functional is not installed at %s. Please install eggPlant Functional and try again", eggPlantHome));
		}

		logger.info(String.format("Applying eggPlant Functional license for user %s", licenseUser));

		licenseEggPlantFunctional(eggPlantHome, licenseUser, licenseKey, licensorHost);

		logger.info("eggPlant Functional successfully licensed");

		Message reply = new Message();
		reply.appendAccept();
		messageStream.write(reply);
	}

	private void licenseEggPlantFunctional(String eggPlantHome, String licenseUser, String licenseKey, String licensorHost) throws IOException, InterruptedException, BadValueException
	{
		// Each flag is followed by its value as a separate array element, and the script path
		// comes first as the program to run.
		String[] command = new String[] {
			runScriptPath(eggPlantHome),
			"-LicenseKey", licenseKey,
			"-LicenseUser", licenseUser,
			"-LicenserHost", licensorHost
		};
		Process p = Runtime.getRuntime().exec(command);
		// The exit code is taken first, and the output is read afterwards. The loop logs every
		// output line and keeps the last one as the error text for a nonzero exit. For example,
		// exit code 1 with a last line of "Invalid key" gives the message "Failed to license ...:
		// Invalid key".
		int returnValue = p.waitFor();

		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String s = null;
		// Starts empty, so a script that prints nothing still produces a message that ends in ":
		// ".
		String lastLine = "";
		while ((s = reader.readLine()) != null)
		{
			logger.info(s);
			lastLine = s;
		}

		if (returnValue != 0)
		{
			throw new BadValueException(String.format("Failed to license eggPlant Functional: %s", lastLine));
		}
	}

	private boolean isEggPlantFunctionalInstalled(String eggPlantHome)
	{
		return runScriptFile(eggPlantHome).exists();
	}

	/**
	 * Uses runScript.bat on Windows and runScript elsewhere, both directly inside the home
	 * directory.
	 */
	private File runScriptFile(String eggPlantHome)
	{
		File runScript;
		if (Platform.isWindows())
		{
			runScript = new File(eggPlantHome, "runScript.bat");
		}
		else
		{
			runScript = new File(eggPlantHome, "runScript");
		}
		return runScript;
	}

	private String runScriptPath(String eggPlantHome)
	{
		String path = runScriptFile(eggPlantHome).getPath();
		if (Platform.isWindows())
		{
			// On Windows the path is wrapped in double quotes, so C:\Tools\runScript.bat becomes
			// "C:\Tools\runScript.bat". Other platforms get the bare path.
			path = String.format("\"%s\"", path);
		}
		return path;
	}
}
