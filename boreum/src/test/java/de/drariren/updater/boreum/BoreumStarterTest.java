/*
 * Calls the Boreum starter's main directly, with the temp, home and preference folders redirected
 * into the test folder. It then checks the lock file, the log folder, the installed config and the
 * arguments stored for an instance that is already running. logs joins the text of every file in a
 * folder whose name ends as given, so all log files of a run are read as one text.
 */
package de.drariren.updater.boreum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.testing.Locker;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoreumStarterTest
{
	@TempDir
	Path root;

	/**
	 * @return the text of the log files with the given ending in folder
	 */
	static String logs(Path folder, String ending) throws IOException
	{
		// The listing stream holds an open directory handle, so it is closed by the
		// try-with-resources.
		try (Stream<Path> files = Files.list(folder))
		{
			return files.filter(file -> file.toString().endsWith(ending)).map(file -> {
				try
				{
					return Files.readString(file);
				}
				catch (IOException e)
				{
					// The stream's lambda can't throw checked exceptions, so a read error is
					// wrapped unchecked.
					throw new UncheckedIOException(e);
				}
			}).collect(Collectors.joining());
		}
	}

	@Test
	void theStarterLogsToTempTakesItsLockInstallsTheConfigStoresTheArgumentsAndStarts() throws Exception
	{
		System.setProperty("java.util.prefs.userRoot", root.resolve("prefs").toString());
		System.setProperty("java.io.tmpdir", Files.createDirectories(root.resolve("tmp")).toString());
		System.setProperty("user.home", Files.createDirectories(root.resolve("home")).toString());

		BoreumStarter.main(new String[] {"-sign", "a.pdf"});
		assertTrue(Files.exists(root.resolve("tmp/BOREUM_LOCK")));
		// a start while another instance runs only stores its arguments
		try (Locker other = BoreumControllerTest.anotherInstance())
		{
			BoreumStarter.main(new String[] {"b.pdf"});
		}
		// main leaves System.out pointing away from the console, so this restores it for whatever
		// runs next.
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));

		String out = logs(root.resolve("tmp/Drariren KG/DrarirenDataBoreumOffline"), ".out.log");
		// Splitting with limit -1 and subtracting one counts the matches. This checks the program
		// started exactly once, because the second call, made while the lock is held, must not
		// start it.
		assertEquals(1, out.split("SignerMainStarter started with arguments \\[-sign, a.pdf\\]", -1).length - 1, out);
		// The config's log path points into the redirected temp folder.
		assertTrue(Files.readString(root.resolve("home/boreum.xml")).contains("<log path=\"" + root.resolve("tmp")));
		assertEquals(List.of("-sign", "a.pdf", "b.pdf"), BoreumControllerTest.messages());
	}
}
