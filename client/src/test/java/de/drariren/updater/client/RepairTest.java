/*
 * Installs the sample and then damages the installation in three ways: app.jar changed and
 * config.jar deleted, an artefact dropped from the server's description, and an extra file that no
 * description names. The next start is expected to repair the first two and to refuse to run with
 * the third.
 */
package de.drariren.updater.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.testing.Client;
import de.drariren.updater.client.testing.Dialogs;
import de.drariren.updater.testing.Publisher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(120)
class RepairTest
{
	@TempDir
	static Path root;

	@Test
	void aChangedOrDeletedJarIsLoadedAgain() throws Exception
	{
		try (Client client = new Client(root, "repair"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			Path app = client.appFolder().resolve("libs/app.jar");
			byte[] changed = Files.readAllBytes(app);
			// Flipping the lowest bit of the middle byte changes the file without changing its
			// length, so only a check of the content can find it.
			changed[changed.length / 2] ^= 1;
			Files.write(app, changed);
			Files.delete(client.appFolder().resolve("libs/config.jar"));

			assertEquals("1.0 []", client.start());
			// The repaired jar must match the server's copy byte for byte.
			assertArrayEquals(Files.readAllBytes(client.server.resolve("app.jar")), Files.readAllBytes(app));
			assertTrue(Files.exists(client.appFolder().resolve("libs/config.jar")));
		}
	}

	@Test
	void anArtefactRemovedOnTheServerIsRemoved() throws Exception
	{
		try (Client client = new Client(root, "removed"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			Publisher.appJar(client.server.resolve("extra.jar"), "1.0");
			Publisher.publish(client.server, Publisher.description("<Installation version=\"1.0\"/>", "1.0", false,
					Publisher.artefact("app.jar", "1.0", "") + Publisher.artefact("extra.jar", "1.0", ""),
					Publisher.artefact("config.jar", "1", "")));
			client.start();
			assertTrue(Files.exists(client.appFolder().resolve("libs/extra.jar")));

			// The mandatory 1.1 sample description no longer names extra.jar, so the start must
			// delete it.
			Publisher.publishSample(client.server, "1.1", true);
			assertEquals("1.1 []", client.start());
			assertFalse(Files.exists(client.appFolder().resolve("libs/extra.jar")));
		}
	}

	@Test
	void aFileThatNoDescriptionNamesMakesTheInstallationNotRunnable() throws Exception
	{
		try (Client client = new Client(root, "stray"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			// A file in libs that no artefact names.
			Files.writeString(client.appFolder().resolve("libs/stray.txt"), "stray");

			CompletableFuture<String> dialog = Dialogs.answer("Quit");
			assertNull(client.start());
			assertTrue(dialog.get().contains("Local version is not runnable"), dialog.get());
		}
	}
}
