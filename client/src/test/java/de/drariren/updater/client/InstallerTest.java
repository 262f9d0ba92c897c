/*
 * Publishes a description whose installation version 2.0 is newer than any installed one and names
 * an installer URI. It checks the dialog that offers the installer (its versions, message and
 * buttons) and that the updater then stops without installing anything. publish builds that
 * description with app.jar as both the software and the configuration artefact.
 */
package de.drariren.updater.client;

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
class InstallerTest
{
	@TempDir
	static Path root;

	private static void publish(Client client, String mandatory, String message) throws Exception
	{
		Publisher.appJar(client.server.resolve("app.jar"), "1.0");
		// mandatory is pasted into the Installation element as attribute text, either empty or a
		// mandatory attribute, and message is pasted in as a child element.
		Publisher.publish(client.server, Publisher.description("<Installation version=\"2.0\"" + mandatory
				+ "><URI>http://127.0.0.1/installer</URI>" + message + "</Installation>", "1.0", false,
				Publisher.artefact("app.jar", "1.0", ""), Publisher.artefact("app.jar", "1.0", "")));
	}

	@Test
	void aNewerInstallerIsOfferedAndTheUpdaterStops() throws Exception
	{
		try (Client client = new Client(root, "installer"))
		{
			publish(client, "", "<Message>Please install the new version.</Message>");
			CompletableFuture<String> dialog = Dialogs.answer("Yes");
			assertNull(client.start());
			assertTrue(dialog.get().contains("Available: 2.0"), dialog.get());
			assertTrue(dialog.get().contains("Please install the new version."), dialog.get());
			// The dialog text lists its buttons one per line, so a line reading No marks an offer
			// that can be declined.
			assertTrue(dialog.get().contains("\nNo"), dialog.get());
			// No libs folder means nothing was installed before the updater stopped.
			assertFalse(Files.exists(client.appFolder().resolve("libs")));
		}
	}

	@Test
	void aMandatoryInstallerCanNotBeDeclinedAndShowsNoPlaceholders() throws Exception
	{
		try (Client client = new Client(root, "mandatory"))
		{
			publish(client, " mandatory=\"true\"", "");
			// With no installed version set, the dialog has none to show.
			System.clearProperty("installer.version");
			CompletableFuture<String> dialog = Dialogs.answer("Yes");
			assertNull(client.start());
			assertFalse(dialog.get().contains("\nNo"), dialog.get());
			// no message and no installed version show nothing in their places
			assertFalse(dialog.get().contains("INFO_TEXT") || dialog.get().contains("LOCAL_VERSION"), dialog.get());
		}
	}
}
