/*
 * Checks how the next start handles a newer published version. An optional update asks and loads
 * on Yes, or starts the installed version on No. A mandatory update loads without a dialog. A
 * raised configuration version loads even though the software version stays the same.
 */
package de.drariren.updater.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.testing.Client;
import de.drariren.updater.client.testing.Dialogs;
import de.drariren.updater.testing.Publisher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(120)
class UpdateTest
{
	@TempDir
	static Path root;

	@Test
	void anOptionalUpdateIsAskedForAndLoadedOnYes() throws Exception
	{
		try (Client client = new Client(root, "yes"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			Publisher.publishSample(client.server, "1.1", false);
			CompletableFuture<String> dialog = Dialogs.answer("Yes");
			assertEquals("1.1 []", client.start());
			// The dialog shows both versions in HTML, the installed one first.
			assertTrue(dialog.get().contains("Installed: 1.0<br/>Available: 1.1"), dialog.get());
		}
	}

	@Test
	void anOptionalUpdateDeclinedStartsTheLocalVersion() throws Exception
	{
		try (Client client = new Client(root, "no"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			Publisher.publishSample(client.server, "1.1", false);
			// Declining keeps 1.0 installed.
			Dialogs.answer("No");
			assertEquals("1.0 []", client.start());
		}
	}

	@Test
	void aMandatoryUpdateLoadsWithoutAsking() throws Exception
	{
		try (Client client = new Client(root, "mandatory"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			Publisher.publishSample(client.server, "1.1", true);
			// No answer is registered here, so a dialog would block until the class timeout.
			assertEquals("1.1 []", client.start());
		}
	}

	@Test
	void aChangedConfigurationLoads() throws Exception
	{
		try (Client client = new Client(root, "configuration"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			// config.jar gets new content, and its configuration version goes from the sample's
			// "1" to "2".
			Publisher.jar(client.server.resolve("config.jar"), Publisher.sampleKeyStore(), Map.of("config.properties", "greeting=changed\n"));
			Publisher.publish(client.server, Publisher.description("<Installation version=\"1.0\"/>", "1.0", false,
					Publisher.artefact("app.jar", "1.0", ""), Publisher.artefact("config.jar", "2", "")));
			assertEquals("1.0 []", client.start());
			// The installed config jar must now equal the server's new one.
			assertArrayEquals(Files.readAllBytes(client.server.resolve("config.jar")),
					Files.readAllBytes(client.appFolder().resolve("libs/config.jar")));
		}
	}
}
