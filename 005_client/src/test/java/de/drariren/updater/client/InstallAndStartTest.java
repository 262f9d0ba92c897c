package de.drariren.updater.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.testing.Client;
import de.drariren.updater.testing.Publisher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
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
			assertEquals(List.of("update.xml"), client.requests);
		}
	}

	@Test
	void aSecondStartWhileTheFirstRunsIsStoppedByTheLock() throws Exception
	{
		try (Client client = new Client(root, "locked"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start();
			Files.createFile(client.appFolder().resolve("STARTLOCK"));
			assertNull(client.start());
			assertEquals(List.of(), client.requests);
		}
	}
}
