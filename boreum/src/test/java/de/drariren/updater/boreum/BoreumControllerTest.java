/*
 * Runs the client with the Boreum controller against a sample server and checks what that
 * controller adds. It extracts documentation, installs a config into the user's home, stores the
 * start arguments as messages in preferences and shows an error dialog when the server is
 * unreachable. The static setup redirects preferences, the temp folder and the controller class
 * once for the class. Each test first releases the instance lock, so tests can run one after
 * another in one JVM. anotherInstance makes a running program visible to the client by holding the
 * same lock file.
 */
package de.drariren.updater.boreum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.Step;
import de.drariren.updater.Utils;
import de.drariren.updater.client.testing.Client;
import de.drariren.updater.client.testing.Dialogs;
import de.drariren.updater.testing.Locker;
import de.drariren.updater.testing.Publisher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test fails after 120 seconds, so a dialog that nobody answers can't hang the build.
 */
@Timeout(120)
class BoreumControllerTest
{
	@TempDir
	static Path prefs;

	@TempDir
	static Path tmp;

	@TempDir
	Path root;

	@BeforeAll
	static void preferences()
	{
		// Preferences and temp files go to folders of this test class, so messages() and
		// lockFile() see only what these tests wrote, and the user's own data stays untouched.
		System.setProperty("java.util.prefs.userRoot", prefs.toString());
		System.setProperty("java.io.tmpdir", tmp.toString());
		System.setProperty("controller.classname", BoreumController.class.getName());
	}

	@BeforeEach
	void folders() throws Exception
	{
		// the instance of the test before has ended
		Utils.unlock(lockFile());
		// Each test gets its own home folder, since the installed config is written there and
		// checked by its file name.
		System.setProperty("user.home", Files.createDirectories(root.resolve("home")).toString());
	}

	static File lockFile()
	{
		// The file name comes from the starter's constant, so the tests and the starter use one
		// lock file in the redirected temp folder.
		return new File(System.getProperty("java.io.tmpdir"), BoreumStarter.LOCK_FILE);
	}

	/**
	 * @return another instance holding the lock, once this process's instance has ended
	 */
	static Locker anotherInstance() throws Exception
	{
		// Releasing the lock first lets the Locker take the lock this process's instance held.
		Utils.unlock(lockFile());
		return new Locker(lockFile());
	}

	static List<String> messages() throws Exception
	{
		// Stored arguments are the values of this node. Sorting the keys gives a stable order, and
		// the assertions expect it to match the order the arguments were stored in.
		Preferences node = Preferences.userRoot().node("de/drariren/boreum/dynamic_message");
		return Arrays.stream(node.keys()).sorted().map(key -> node.get(key, null)).collect(Collectors.toList());
	}

	@Test
	void theClientWithBoreumExtractsTheDocsInstallsTheConfigAndStoresTheArguments() throws Exception
	{
		try (Client client = new Client(root, "boreum"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			Publisher.jar(client.server.resolve("doc.jar"), Publisher.sampleKeyStore(), Map.of("index.html", "<html/>"));
			// The description is published again with doc.jar as a second software artefact beside
			// app.jar, so three artefacts are checked locally, which matches the "(3 / 3)" label
			// expected below.
			Publisher.publish(client.server, Publisher.description("<Installation version=\"1.0\"/>", "1.0", false,
					Publisher.artefact("app.jar", "1.0", "") + Publisher.artefact("doc.jar", "1.0", ""),
					Publisher.artefact("config.jar", "1", "")));

			// The start result holds all arguments, -debug included, while only -view and a.pdf
			// are expected among the stored messages.
			assertEquals("1.0 [-view, a.pdf, -debug]", client.start("-view", "a.pdf", "-debug"));
			String labels = Dialogs.components(client.frame()).stream()
					.filter(component -> component instanceof JLabel)
					.map(component -> ((JLabel)component).getText())
					.collect(Collectors.joining("\n"));
			assertTrue(labels.contains(Step.CHECK_LOCAL.getLabel() + " (3 / 3)"), labels);
			assertEquals("<html/>", Files.readString(client.appFolder().resolve("doc/index.html")));
			// The help path is the extracted doc folder given as a file URL.
			assertEquals("file:///" + client.appFolder().resolve("doc"), System.getProperty("boreum.helppath"));
			String config = Files.readString(root.resolve("home/boreum.xml"));
			// The installed config must carry the version and an empty use element, and it must
			// have no '@' character left in it.
			assertTrue(config.contains("<version>1.0</version>") && config.contains("<use></use>") && !config.contains("@"), config);
			assertEquals(List.of("-view", "a.pdf"), messages());
			assertNotNull(Preferences.userRoot().node("de/bos_bremen/drariren_boreum").get("period", null));

			// a start while another instance runs stores its arguments for it
			try (Locker other = anotherInstance())
			{
				assertNull(client.start("b.pdf"));
			}
			// b.pdf follows the two stored earlier, so stored messages accumulate across starts.
			assertEquals(List.of("-view", "a.pdf", "b.pdf"), messages());
		}
	}

	@Test
	void theInternetExplorerEditionStartsAgainWhileOneRuns() throws Exception
	{
		// This property selects the IE edition. The finally block sets it back, so later tests run
		// the normal edition.
		System.setProperty("boreum.ie", "true");
		try (Client client = new Client(root, "boreumIE"))
		{
			Publisher.publishSample(client.server, "1.0", false);
			client.start("a");
			try (Locker other = anotherInstance())
			{
				// Unlike the normal edition, this one starts even though another instance holds
				// the lock.
				assertEquals("1.0 [b]", client.start("b"));
			}
			// This edition writes its config under its own file name.
			assertTrue(Files.exists(root.resolve("home/boreumIE.xml")));
		}
		finally
		{
			System.setProperty("boreum.ie", "false");
		}
	}

	@Test
	void anUnreachableServerShowsTheErrorDialog() throws Exception
	{
		try (Client client = new Client(root, "unreachable"))
		{
			// Closing the client before the start leaves no server to reach.
			client.close();
			// The answer is registered before the start, because the start blocks on the dialog.
			// The future yields the dialog's text.
			var dialog = Dialogs.answer("Quit");
			assertNull(client.start());
			assertFalse(dialog.get().contains("Run offline"));
			// the splash closes, so the program ends
			JFrame splash = client.frame();
			// Waits without a limit of its own for the splash to be disposed. The class timeout
			// ends the test if that never happens.
			while (splash.isDisplayable())
			{
				Thread.sleep(100);
			}
		}
	}
}
