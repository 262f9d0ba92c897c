/*
 * Checks that a client, with the Vibilia controller chosen through a system property, starts the
 * published 1.0 sample and passes its argument on while another holder keeps the start lock, and
 * that its splash showed progress.
 */
package de.drariren.updater.vibilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.testing.Client;
import de.drariren.updater.testing.Locker;
import de.drariren.updater.testing.Publisher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VibiliaControllerTest
{
	@TempDir
	Path root;

	@Test
	void theClientShowsTheSplashAndStartsTheApplicationWithoutLock() throws Exception
	{
		System.setProperty("controller.classname", VibiliaController.class.getName());
		try (Client client = new Client(root, "vibilia"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			Files.createDirectories(client.appFolder());
			// The lock stays held during the start, so getting "1.0 [a]" shows starting succeeds
			// without acquiring STARTLOCK.
			try (Locker other = new Locker(client.appFolder().resolve("STARTLOCK").toFile()))
			{
				assertEquals("1.0 [a]", client.start("a"));
			}
			assertTrue(client.splashShowsProgress());
		}
	}
}
