/*
 * Checks the error dialog for an unreachable download server in three cases. With no local
 * installation only Quit is offered. An installed client whose download folder is missing gets Run
 * offline as well. Choosing Run offline with the 30-day option starts the local version both then
 * and on the next start without a dialog.
 */
package de.drariren.updater.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.testing.Client;
import de.drariren.updater.client.testing.Dialogs;
import de.drariren.updater.testing.Publisher;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(120)
class OfflineTest
{
	@TempDir
	Path root;

	@Test
	void anUnreachableServerOffersToRunOfflineOnlyWithALocalInstallation() throws Exception
	{
		try (Client empty = new Client(root, "empty"))
		{
			// Closing before anything is published leaves neither a server nor an installation.
			empty.close();
			CompletableFuture<String> quitOnly = Dialogs.answer("Quit");
			assertNull(empty.start());
			assertFalse(quitOnly.get().contains("Run offline"), quitOnly.get());
		}

		try (Client client = new Client(root, "folder"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			// a download folder that is missing
			System.setProperty("download.server.url", root.resolve("missing").toUri() + "/");
			CompletableFuture<String> missing = Dialogs.answer("Quit");
			assertNull(client.start());
			assertTrue(missing.get().contains("Run offline"), missing.get());
		}

		try (Client client = new Client(root, "offline"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			client.close();
			// The checkbox is answered before the button that closes the dialog.
			CompletableFuture<String> offline = Dialogs.answer("Do not show this message for 30 days", "Run offline");
			assertEquals("1.0 []", client.start());
			assertTrue(offline.get().contains("The download server could not be reached"), offline.get());

			// hidden for 30 days: no dialog, the local version runs
			assertEquals("1.0 [again]", client.start("again"));
		}
	}
}
