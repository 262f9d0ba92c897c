package de.drariren.updater.testing;

import de.drariren.updater.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Another running instance, for the tests: a process that holds a lock file until closed, then
 * ends as an instance does.
 */
public final class Locker implements AutoCloseable
{
	private final Process process;

	public Locker(File lockFile) throws IOException
	{
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), Locker.class.getName(), lockFile.toString()).start();
		// a line once it holds the lock
		process.getInputStream().read();
	}

	@Override
	public void close() throws Exception
	{
		process.getOutputStream().close();
		process.waitFor();
	}

	public static void main(String[] args) throws IOException
	{
		File lockFile = new File(args[0]);
		Utils.lock(lockFile);
		System.out.println();
		// until the input closes
		System.in.read();
		Utils.unlock(lockFile);
	}
}
