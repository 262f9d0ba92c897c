/*
 * Keeps one per-user properties file for the application, loading it on first access and rewriting
 * the whole file after each put or remove. The location comes from a configured folder property,
 * then LOCALAPPDATA, then the user's home directory. Each is joined with the manufacturer and
 * application folder names. If no location is found, the values live only in memory for the life
 * of the process. All access goes through synchronized methods on a single shared instance.
 */
package de.drariren.updater.client;

import de.drariren.updater.Logger;
import de.drariren.updater.OSType;
import de.drariren.updater.SystemPropertyKey;
import de.drariren.updater.utils.SystemEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Properties;

public class PropertiesManager
{

	private static final String FILENAME = "updater.properties";

	private static final PropertiesManager instance = new PropertiesManager();

	/**
	 * Null until the first load, except when no file location exists; then getFilePath sets it to
	 * an empty in-memory set.
	 */
	private Properties properties;

	private final Path propertiesFile;

	public static PropertiesManager getAppInstance()
	{
		return instance;
	}

	private PropertiesManager()
	{
		propertiesFile = getFilePath();
	}

	/**
	 * Example on macOS with neither the folder property nor LOCALAPPDATA set: home /Users/u,
	 * manufacturer M and application A give /Users/u/Library/Preferences/M/A/updater.properties.
	 * On another OS with home /home/u the result is /home/u/.M/A/updater.properties.
	 */
	private Path getFilePath()
	{
		Path file;
		String manufacturerName = System.getProperty(SystemPropertyKey.MANUFACTURER_NAME.key);

		if (System.getProperties().containsKey(SystemPropertyKey.GC_FOLDER.key))
		{
			file = Path.of(System.getProperty(SystemPropertyKey.GC_FOLDER.key), manufacturerName);
		}
		else if (System.getenv().containsKey("LOCALAPPDATA"))
		{
			file = Path.of(System.getenv("LOCALAPPDATA"), manufacturerName);
		}
		else if (System.getProperties().containsKey("user.home"))
		{
			file = Path.of(System.getProperty("user.home"));
			if (OSType.MAC.equals(SystemEnvironment.currentOSType()))
			{
				file = file.resolve("Library").resolve("Preferences").resolve(manufacturerName);
			}
			else
			{
				file = file.resolve("." + manufacturerName);
			}
		}
		else
		{
			Logger.error("No location for saving the application properties could be found. Please set the system property '"
					+ SystemPropertyKey.GC_FOLDER.key + "' to provide a location.");
			this.properties = new Properties();
			return null;
		}

		String applicationName = System.getProperty(SystemPropertyKey.APPLICATION_FOLDER_NAME.key);
		return file.resolve(applicationName).resolve(FILENAME);
	}

	private void load()
	{
		// Loads only once. A missing file leaves an empty set, which the first put then writes
		// out. After a read error the partly loaded set is kept and the file is not read again.
		if (this.properties == null && propertiesFile != null)
		{
			this.properties = new Properties();
			try
			{
				Files.createDirectories(propertiesFile.getParent());
				try (InputStream stream = Files.newInputStream(this.propertiesFile))
				{
					this.properties.load(stream);
				}
			}
			catch (NoSuchFileException e)
			{
				// ignore this exception for first initialization
			}
			catch (IOException e)
			{
				Logger.error("Could not load app properties from file " + propertiesFile, e);
			}
		}
	}

	private void store()
	{
		if (this.properties != null && propertiesFile != null)
		{
			try
			{
				Files.createDirectories(this.propertiesFile.getParent());
				// Replaces the file's contents with the full set each time, so entries removed in
				// memory also disappear from disk.
				try (OutputStream outputStream = Files.newOutputStream(this.propertiesFile))
				{
					this.properties.store(outputStream, null);
				}
			}
			catch (IOException e)
			{
				Logger.error("Could not store app properties in file " + propertiesFile, e);
			}
		}
	}

	public synchronized String getProperty(String key, String defaultValue)
	{
		load();
		return this.properties.getProperty(key, defaultValue);
	}


	public synchronized void put(Object key, Object value)
	{
		load();
		this.properties.put(key, value);
		store();
	}

	public synchronized void remove(Object key)
	{
		load();
		this.properties.remove(key);
		store();
	}
}
