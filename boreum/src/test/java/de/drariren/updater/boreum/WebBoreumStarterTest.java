/*
 * Runs the web starter twice: first with a setup properties file and a link file, then with no
 * arguments. It checks that only the first run starts the program, that the second run logs its
 * missing-argument error, and that both setup entries end up stored in preferences.
 */
package de.drariren.updater.boreum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebBoreumStarterTest
{
	@TempDir
	Path root;

	@Test
	void theWebStarterStoresItsSetupFilesAndStartsTheFirstTimeOnly() throws Exception
	{
		System.setProperty("java.util.prefs.userRoot", root.resolve("prefs").toString());
		System.setProperty("java.io.tmpdir", Files.createDirectories(root.resolve("tmp")).toString());
		Path setup = Files.writeString(root.resolve("setup.properties"), "signer.process=sign\n");
		// The link file's first line is the entry expected in preferences, and the second line is
		// expected to be ignored.
		Path link = Files.writeString(root.resolve("setup.gov-ws"), "https://127.0.0.1/setup\nmore\n");

		WebBoreumStarter.main(new String[] {setup.toString(), link.toString()});
		WebBoreumStarter.main(new String[0]);

		Path logs = root.resolve("tmp/Drariren KG/DrarirenBoreumWebEdition");
		String out = BoreumStarterTest.logs(logs, ".out.log");
		// Exactly one start with an empty argument list: the two file arguments are not passed on
		// to the program.
		assertEquals(1, out.split("WebSigner started with arguments \\[\\]", -1).length - 1, out);
		assertTrue(BoreumStarterTest.logs(logs, ".err.log").contains("Filename as args expected."));
		assertTrue(Files.exists(root.resolve("tmp/WebBoreum.lock")));
		Preferences node = Preferences.userRoot().node("de/drariren/webboreum/setupfile");
		List<String> stored = Arrays.stream(node.keys()).sorted().map(key -> node.get(key, null)).collect(Collectors.toList());
		// The setup file is stored by its path, the link file by the content of its first line.
		assertEquals(List.of(setup.toString(), "https://127.0.0.1/setup"), stored);
	}
}
