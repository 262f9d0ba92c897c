/*
 * Covers the first start that installs everything, a later start that fetches only the
 * description, and starts that are blocked while another process holds the lock. The temp root is
 * static, so the tests share it and each client uses its own application name to stay apart.
 */
package de.drariren.updater.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.testing.Client;
import de.drariren.updater.client.testing.Dialogs;
import de.drariren.updater.testing.Publisher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class InstallAndStartTest
{
	@TempDir
	static Path root;

	@Test
	void theFirstStartInstallsEverythingAndStartsTheApplication() throws Exception
	{
		try (Client client = new Client(root, "first"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			assertEquals("1.0 [a, b]", client.start("a", "b"));
			assertTrue(Files.isRegularFile(client.appFolder().resolve("libs/app.jar")));
			assertTrue(Files.isRegularFile(client.appFolder().resolve("libs/config.jar")));
			assertEquals(Files.readString(client.server.resolve("update.xml")), Files.readString(client.appFolder().resolve("update.xml")));
			// The libs folder is appended to the library path, so native libraries placed there
			// can be loaded.
			assertTrue(System.getProperty("java.library.path").endsWith(File.pathSeparator + client.appFolder().resolve("libs")));
		}
	}

	@Test
	void theNextStartOnlyChecksTheLocalFiles() throws Exception
	{
		try (Client client = new Client(root, "next"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			assertEquals("1.0 []", client.start());
			// requests holds only the latest start's fetches, and with matching local files that
			// is just the description.
			assertEquals(List.of("update.xml"), client.requests);
		}
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void startsWhileTheFirstRunsAreStoppedByItsLockUntilItIsKilled() throws Exception
	{
		try (Client client = new Client(root, "locked"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			Publisher.publishSample(client.server, "1.1", false);
			// the first start waits for its user to answer whether to update
			Process first = client.launch(Map.of(), "");
			// Polls until the launched process has fetched update.xml, and so is running as the
			// test expects, or has died.
			while (first.isAlive() && !client.requests.contains("update.xml"))
			{
				Thread.sleep(100);
			}
			// Both starts return null and fetch nothing while the first process is alive.
			assertNull(client.start());
			assertNull(client.start());
			assertEquals(List.of(), client.requests);

			// Killing the process leaves its STARTLOCK file behind, and the next start must not be
			// stopped by that file.
			first.destroyForcibly().waitFor();
			assertTrue(Files.exists(client.appFolder().resolve("STARTLOCK")));
			// The new start is offered 1.1 and declines it, so 1.0 starts.
			Dialogs.answer("No");
			assertEquals("1.0 []", client.start());
		}
	}
}
