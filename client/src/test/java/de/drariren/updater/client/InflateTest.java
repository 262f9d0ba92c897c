/*
 * Publishes two artefacts marked inflate: one holds a nested application jar, the other is also
 * marked native and holds a library file. It checks that the client unpacks both under libs,
 * starts the application from the nested jar, and starts it again on the next run.
 */
package de.drariren.updater.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.testing.Client;
import de.drariren.updater.testing.Publisher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InflateTest
{
	@TempDir
	Path root;

	@Test
	void anInflatedArtefactIsExtractedIntoLibsAndPutOnTheClassPath() throws Exception
	{
		try (Client client = new Client(root, "inflate"))
		{
			Path inner = Publisher.appJar(root.resolve("inner.jar"), "inflated");
			Publisher.jar(client.server.resolve("bundle.jar"), Publisher.sampleKeyStore(),
					Map.of("inner.jar", new String(Files.readAllBytes(inner), StandardCharsets.ISO_8859_1)));
			Publisher.jar(client.server.resolve("natives.jar"), Publisher.sampleKeyStore(), Map.of("libsample.so", "native"));
			Publisher.publish(client.server, Publisher.description("<Installation version=\"1.0\"/>", "1.0", false,
					Publisher.artefact("bundle.jar", "1.0", "inflate=\"true\""),
					Publisher.artefact("natives.jar", "1.0", "inflate=\"true\" native=\"true\"")));

			assertEquals("inflated []", client.start());
			// The plain inflated artefact unpacks into a folder named after the artefact, while
			// the native one unpacks straight into libs.
			assertTrue(Files.exists(client.appFolder().resolve("libs/bundle/inner.jar")));
			assertEquals("native", Files.readString(client.appFolder().resolve("libs/libsample.so")));
			assertEquals("inflated [again]", client.start("again"));
		}
	}
}
