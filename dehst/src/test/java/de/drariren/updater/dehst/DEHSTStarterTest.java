/*
 * Runs DEHSTStarter.main with java.io.tmpdir pointed at a test folder and standard output
 * captured. It then checks that dehst.setup came from setup.properties, that DEHST_LOCK was
 * created there, and that the client started without the argument it was passed.
 */
package de.drariren.updater.dehst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DEHSTStarterTest
{
	@TempDir
	Path temp;

	@Test
	void theStarterTakesSetupPropertiesAndItsLockAndStartsTheClient()
	{
		System.setProperty("java.io.tmpdir", temp.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush puts each printed line into the buffer before the assertion reads it.
		System.setOut(new PrintStream(out, true));
		DEHSTStarter.main(new String[] {"ignored"});

		assertEquals("from setup.properties", System.getProperty("dehst.setup"));
		assertTrue(Files.exists(temp.resolve("DEHST_LOCK")));
		assertTrue(out.toString().contains("Client started with arguments []"), out.toString());
	}
}
