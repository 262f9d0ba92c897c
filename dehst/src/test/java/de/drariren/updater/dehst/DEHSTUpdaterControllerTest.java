/*
 * Publishes the sample application for a DEHST client and starts it twice. The application
 * receives no arguments, the splash shows progress, and a second start still works while another
 * process holds the lock.
 */
package de.drariren.updater.dehst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.testing.Client;
import de.drariren.updater.testing.Locker;
import de.drariren.updater.testing.Publisher;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DEHSTUpdaterControllerTest
{
	@TempDir
	Path root;

	@Test
	void theClientShowsTheSplashAndStartsTheApplicationWithoutArgumentsEvenWhenLocked() throws Exception
	{
		System.setProperty("controller.classname", DEHSTUpdaterController.class.getName());
		try (Client client = new Client(root, "dehst"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			assertEquals("1.0 []", client.start("a"));
			assertTrue(client.splashShowsProgress());

			// Locker keeps STARTLOCK in the app folder held by a separate process until it is
			// closed.
			try (Locker other = new Locker(client.appFolder().resolve("STARTLOCK").toFile()))
			{
				assertEquals("1.0 []", client.start("b"));
			}
		}
	}
}
