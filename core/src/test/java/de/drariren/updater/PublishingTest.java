/*
 * Runs the example's publishing script into a temporary server folder, then reads the description
 * it wrote through LocalProjectFetcher, which checks its signature, and checks the main class,
 * both jars' signatures and the recorded length.
 */
package de.drariren.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.drariren.updater.fetching.LocalProjectFetcher;
import de.drariren.updater.security.JarVerifier;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishingTest
{
	@TempDir
	Path server;

	@Test
	void theExamplePublishesSignedJarsAndASignedDescription() throws Exception
	{
		// The script path is relative to the parent of the working directory, and its output goes
		// to this test's console.
		Process publish = new ProcessBuilder("bash", "example/publish.sh", server.toString()).directory(new File(".."))
				.inheritIO()
				.start();
		assertEquals(0, publish.waitFor());

		Project project = new LocalProjectFetcher(server.resolve("update.xml"), server).getProject();
		assertEquals("de.example.sample.SampleApp", project.getSoftware().getMainClass());
		ArtefactType app = project.getSoftware().getArtefacts().getArtefact().get(0);
		ArtefactType config = project.getConfiguration().getArtefacts().getArtefact().get(0);
		// verify throws SecurityException for a jar whose signature does not check out.
		JarVerifier.verify(Path.of(app.getFile()));
		JarVerifier.verify(Path.of(config.getFile()));
		assertEquals(server.resolve("sample-app.jar").toFile().length(), app.getLength());
	}
}
