/*
 * Prepares and launches the offline client: the constructor copies entries from a classpath
 * setup.properties into the system properties, then main checks and takes a lock file and starts
 * the client by reflection. The lock state is only logged, so a second start is not blocked, and a
 * shutdown hook releases the lock when the JVM exits.
 */
package de.drariren.updater.dehst;

import de.drariren.updater.Logger;
import de.drariren.updater.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Starts the DEHST offline client, guarded by a lock file in the temp directory.
 */
public final class DEHSTStarter
{

	protected static final String LOCK_FILE = "DEHST_LOCK";

	protected final File lockfile;

	public DEHSTStarter()
	{
		// Placed in java.io.tmpdir, so every starter using the same temp directory shares one lock
		// file.
		lockfile = new File(new File(System.getProperty("java.io.tmpdir")), LOCK_FILE);
		final Properties props = new Properties();
		InputStream is = DEHSTStarter.class.getResourceAsStream("/setup.properties");
		if (is != null)
		{
			try (is)
			{
				props.load(is);
				// Loaded entries go into the system properties before the client starts, so it can
				// read them there.
				System.getProperties().putAll(props);
				props.list(System.out);
			}
			catch (IOException e)
			{
				Logger.error(e);
			}
		}

	}

	public void lock()
	{
		try
		{
			Utils.lock(lockfile);
		}
		catch (IOException e)
		{
			Logger.error("", e);
		}
		// Registered even when Utils.lock threw, so unlock still runs at exit.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				unlock();
			}
		}));
	}

	public boolean isLocked()
	{
		return Utils.isLocked(lockfile);
	}

	public void unlock()
	{
		Utils.unlock(lockfile);
	}

	private void startOfflineApp(String[] args)
	{
		try
		{
			Class<?> clientClass = Class.forName("de.bos_bremen.dehst.role.client.Client");
			final Method main = clientClass.getMethod("main", String[].class);
			// The array is wrapped in Object[] so it is passed as the single String[] parameter
			// rather than spread as varargs; any failure, such as a missing class or an exception
			// from main, is only logged.
			main.invoke(clientClass, new Object[]
			{ args });
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
	}

	public static void main(String[] args)
	{
		DEHSTStarter starter = new DEHSTStarter();
		boolean wasLocked = starter.isLocked();
		Logger.debug("was locked: " + wasLocked);
		starter.lock();
		// The starter's own arguments are not passed on; the client always gets an empty array.
		starter.startOfflineApp(new String[0]);
	}

}
