/*
 * Checks that a client built after selecting the best controller through a system property starts
 * the published sample version 1.0 with the argument "a", and that its splash screen shows the
 * progress while doing so.
 */
package de.drariren.updater.best;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.testing.Client;
import de.drariren.updater.testing.Publisher;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BestProjectTest
{
	@TempDir
	Path root;

	@Test
	void theClientShowsTheSplashWithTheProgressAndStartsTheApplication() throws Exception
	{
		System.setProperty("controller.classname", BestProject.class.getName());
		try (Client client = new Client(root, "best"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			assertEquals("1.0 [a]", client.start("a"));
			assertTrue(client.splashShowsProgress());
		}
	}
}
