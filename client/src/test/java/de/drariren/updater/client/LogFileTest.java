/*
 * With updater.output.file set, checks that the session log is written to updater.log in the
 * application folder and that what comes before it goes to standard error. Standard error is
 * swapped for a buffer only around the start and restored in finally, so a failing start leaves
 * the console as it was.
 */
package de.drariren.updater.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.testing.Client;
import de.drariren.updater.testing.Publisher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileTest
{
	@TempDir
	Path root;

	@Test
	void withAnOutputFileTheLogGoesToTheApplicationFolder() throws Exception
	{
		System.setProperty("updater.output.file", "true");
		try (Client client = new Client(root, "logged"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			ByteArrayOutputStream console = new ByteArrayOutputStream();
			PrintStream err = System.err;
			System.setErr(new PrintStream(console, true));
			try
			{
				client.start();
			}
			finally
			{
				System.setErr(err);
			}
			// The log must show both the session start and the lock file, which places the lock
			// step after the log file is opened.
			String log = Files.readString(client.appFolder().resolve("updater.log"));
			assertTrue(log.contains("Session started at") && log.contains("Lock file: "), log);
			// what comes before the log file is named goes to the console only
			assertTrue(console.toString().contains("Application folder: ") && !console.toString().contains("Exception"), console.toString());
		}
	}
}
