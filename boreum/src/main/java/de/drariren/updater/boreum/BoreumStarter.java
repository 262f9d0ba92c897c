package de.drariren.updater.boreum;

import de.drariren.updater.Logger;
import de.drariren.updater.Project;
import de.drariren.updater.Utils;
import de.drariren.updater.client.Updater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The Class Boreum installs the documentation if necessary and starts the offline application.
 * Has a locking mechanism to prevent multiple starts.
 *
 */
public class BoreumStarter
{
	/**
	 * The name of the lock file to check if Boreum is already running
	 */
	protected static final String LOCK_FILE = "BOREUM_LOCK";

	protected static final String BOREUM_PREF_NODE = "de/bos_bremen/drariren_boreum";

	protected static final String BOREUM_IE_PREF_NODE = "de/bos_bremen/drariren_boreum_ie";

	private static final String REPLACE_USE_PROXY = "@USE_PROXY@";

	private static final String REPLACE_PROXY_HOST = "@PROXY_HOST@";

	private static final String REPLACE_PROXY_PORT = "@PROXY_PORT@";

	private static final String REPLACE_LOG_PATH = "@LOG_PATH@";

	private static final String REPLACE_USER_LOCALE = "@USER_LOCALE@";

	private static final String REPLACE_BOREUM_VERSION = "@BOREUM_VERSION@";

	/**
	 * The appdata folder
	 */
	private File localAppFolder;

	/**
	 * The operation-system dependent location of the {@link File} to use as flag that Boreum is already running
	 */
	protected final File lockfile;

	/**
	 * The Constructor Starter initialises the localAppFolder and the flag file.
	 * 
	 * @param appFolder the user application folder
	 */
	public BoreumStarter(File appFolder)
	{
		localAppFolder = appFolder;
		lockfile = new File(new File(System.getProperty("java.io.tmpdir")), LOCK_FILE);
	}

	/**
	 * Reads the system property "boreum.ie" and returns the boolean value. Defaults to {@code false}.
	 * 
	 * @return the value of "boreum.ie"
	 */
	public static boolean isBoreumIE()
	{
		// True only when the property equals "true", ignoring case. BoreumController's static
		// block sets "false" when it is absent.
		return Boolean.getBoolean("boreum.ie");
	}

	/**
	 * We use the java.util.prefs.Preferences API to save the installation date
	 * in the user preferences.
	 * 
	 */
	private static void createVersionInstallDate()
	{

		Preferences licenceNode;
		if (BoreumStarter.isBoreumIE())
		{
			licenceNode = Preferences.userRoot().node(BoreumStarter.BOREUM_IE_PREF_NODE);
		}
		else
		{
			licenceNode = Preferences.userRoot().node(BoreumStarter.BOREUM_PREF_NODE);
		}

		String name = "period";
		// Written only when absent, so the first recorded date persists. The value is Base64 of
		// the dd.MM.yyyy text, and the node depends on boreum.ie.
		String date = licenceNode.get(name, null);
		// no "installation date" in the user prefs yet:
		// we set the current date as installation date into the user prefs.
		if (date == null)
		{
			licenceNode.put(name, Base64.getEncoder().encodeToString(new SimpleDateFormat("dd.MM.yyyy")
					.format(new Date()).getBytes()));
		}
	}

	/**
	 * Processes parameters from the given String array and stores them into the java preferences so that they can be collected
	 * by the InitialInfoMessageProvider.
	 * 
	 * @param args the parameters, typically from a commandline start
	 * @return the given parameters
	 */
	public static String[] processParameters(String[] args)
	{
		createVersionInstallDate();

		Preferences prefs = Preferences.userRoot().node("de");
		prefs = prefs.node("drariren");
		prefs = prefs.node("boreum");
		Preferences pref = prefs.node("dynamic_message");

		// all args which are not commandline switches (starting with "-"), and the known actions,
		// are transferred into the preferences.
		List<String> arguments = new ArrayList<>();
		for (String arg : args)
		{
			// Keeps plain arguments and the five action switches and drops all other switches.
			// E.g. {"-view", "a.pdf", "-debug"} stores "-view" and "a.pdf".
			if (!arg.startsWith("-") || arg.equals("-view") || arg.equals("-sign") || arg.equals("-verify")
					|| arg.equals("-encrypt") || arg.equals("-decrypt"))
			{
				arguments.add(arg);
			}
		}
		long time = System.currentTimeMillis();
		int i = 0;
		for (Iterator<String> it = arguments.iterator(); it.hasNext();)
		{
			String arg = it.next();
			try
			{
				// Keys are "<millis>_<index>", so the entries of one call keep their order.
				pref.put(time + "_" + i++, arg);
				it.remove();
			}
			catch (Exception e)
			{
				Logger.error("", e);
			}
			finally
			{
				try
				{
					// Flushing in finally persists each entry as it is written, even if a later
					// put fails. Flushing "boreum" also flushes its dynamic_message child.
					prefs.flush();
				}
				catch (BackingStoreException e)
				{
					Logger.error("", e);
				}
			}
		}
		// The original array is returned unchanged, dropped switches included.
		return args;
	}

	/**
	 * Deletes the given file or folder recursively.
	 */
	public void deleteFile(File f)
	{
		if (!f.exists())
		{
			return;
		}

		if (f.isDirectory())
		{
			File[] files = f.listFiles();
			// Children go first because Files.delete fails on a non-empty directory. Failures are
			// printed, not thrown.
			for (File file : files)
			{
				deleteFile(file);
			}
			try
			{
				Files.delete(f.toPath());
			}
			catch (IOException e)
			{
				System.out.println(f.getAbsolutePath() + " konnte nicht geloescht werden");
			}
			return;
		}

		try
		{
			Files.delete(f.toPath());
		}
		catch (IOException e)
		{
			System.out.println(f.getAbsolutePath() + " konnte nicht geloescht werden");
		}
	}

	/**
	 * Extract files from zip file into destination folder.
	 * 
	 */
	private void extractDoc(File destinationFolder, File zipFile)
	{
		try (ZipFile zip = new ZipFile(zipFile))
		{

			Enumeration<? extends ZipEntry> zipEntries = zip.entries();
			while (zipEntries.hasMoreElements())
			{
				ZipEntry zipEntry = zipEntries.nextElement();
				String zipEntryFileName = zipEntry.getName();
				// skip entries that would end up outside the destination folder
				if (!isInsideFolder(destinationFolder, new File(destinationFolder, zipEntryFileName)))
				{
					continue;
				}
				if (zipEntry.isDirectory())
				{
					File storeFolder = new File(destinationFolder, zipEntryFileName);
					// mkdir creates one level only. A file entry whose parent directory was not
					// created earlier fails to open and is skipped.
					storeFolder.mkdir();
				}
				else
				{

					File storeFile = new File(destinationFolder, zipEntryFileName);
					try (InputStream inputStream = zip.getInputStream(zipEntry);
							OutputStream out = new FileOutputStream(storeFile);)
					{
						byte[] buffer = new byte[4096];
						int readbytes = 0;
						while ((readbytes = inputStream.read(buffer)) > 0)
						{
							out.write(buffer, 0, readbytes);
						}

					}
					catch (IOException e)
					{
						// skip the entry that could not be written
					}
				}
			}

		}
		catch (IOException e1)
		{
			Logger.error(e1);
		}
	}

	/**
	 * Checks whether the given file lies inside the given folder.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			// Appending the separator stops a sibling such as "doc2" from matching "doc" and
			// excludes the folder itself. Canonical paths resolve "..", so an entry like "../x" is
			// rejected.
			return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Copy from a source File to a target File. Directories are not copied.
	 */
	public void copyFile(File sourceFile, File targetFile)
	{

		if (sourceFile.isDirectory())
		{
			// nothing to copy
		}
		else
		{
			try (FileInputStream inS = new FileInputStream(sourceFile); FileOutputStream outS
					= new FileOutputStream(targetFile))
			{
				byte[] buffer = new byte[2048];
				int readByte = 0;

				while ((readByte = inS.read(buffer)) > 0)
				{
					outS.write(buffer, 0, readByte);
				}
			}
			catch (IOException e)
			{
				Logger.error(e);
			}
		}
	}

	/**
	 * Take a config file (@installedConfig) and replaces all the @placeholders@
	 */
	private File replaceValues(File installedConfig)
	{
		Logger.debug("Installierte Konfigurationsdatei : " + installedConfig.getAbsolutePath());
		// A missing installed config is only logged, and processing continues.
		if (!installedConfig.exists())
		{
			Logger
					.error("... installierte Konfigurationsdatei wurde nicht gefunden. Bitte melden Sie dies dem Hersteller.");
		}

		try
		{
			// Placeholders are filled into a temp copy, and the installed config is only read. The
			// caller owns the returned file. Null is returned when the temp file cannot be
			// created.
			File tmpConfigFile = File.createTempFile("tempBoreumConfigFile", ".xml");

			copyFile(installedConfig, tmpConfigFile);

			StringBuilder fileString = new StringBuilder();
			try (BufferedReader br = new BufferedReader(new FileReader(tmpConfigFile)))
			{
				// Proxy-, LocaleSetting ...
				String thisLine;
				// readLine strips line endings and none are added back, so the rewritten content
				// is joined into one line.
				while ((thisLine = br.readLine()) != null)
				{
					// The else-if chain replaces at most one kind of placeholder per line, checked
					// in this order: locale, proxy flag, host, port, version, log path.
					if (thisLine.contains(REPLACE_USER_LOCALE))
					{
						thisLine = thisLine.replace(REPLACE_USER_LOCALE, checkUserLanguage());
						fileString.append(thisLine);
					}
					else if (thisLine.contains(REPLACE_USE_PROXY))
					{
						String useProxy = "";
						// A missing or empty property replaces the placeholder with "".
						if (System.getProperty("http.proxySet") != null && !System.getProperty("http.proxySet").isEmpty())
						{
							useProxy = System.getProperty("http.proxySet");
						}
						thisLine = thisLine.replace(REPLACE_USE_PROXY, useProxy);
						fileString.append(thisLine);
					}
					else if (thisLine.contains(REPLACE_PROXY_HOST))
					{
						String proxyHost = "";
						if (System.getProperty("http.proxyHost") != null && !System.getProperty("http.proxyHost").isEmpty())
						{
							proxyHost = System.getProperty("http.proxyHost");
						}
						thisLine = thisLine.replace(REPLACE_PROXY_HOST, proxyHost);
						fileString.append(thisLine);
					}
					else if (thisLine.contains(REPLACE_PROXY_PORT))
					{
						String proxyPort = "";
						if (System.getProperty("http.proxyPort") != null && !System.getProperty("http.proxyPort").isEmpty())
						{
							proxyPort = System.getProperty("http.proxyPort");
						}
						thisLine = thisLine.replace(REPLACE_PROXY_PORT, proxyPort);
						fileString.append(thisLine);
					}
					else if (thisLine.contains(REPLACE_BOREUM_VERSION))
					{
						String version = "";

						try
						{
							Project localProject = new Project();
							// The version comes from the local project descriptor named by
							// update.filename in the app folder. Any failure leaves it empty.
							localProject.load(localAppFolder, System.getProperty("update.filename"));
							if (localProject.getSoftware() != null && localProject.getSoftware().getVersion() != null)
							{
								version = localProject.getSoftware().getVersion();
							}
						}
						catch (Exception e)
						{
							// do nothing, project doesn't exists
						}
						thisLine = thisLine.replace(REPLACE_BOREUM_VERSION, version);
						fileString.append(thisLine);
					}
					else if (thisLine.contains(REPLACE_LOG_PATH))
					{
						String logPath = System.getProperty("java.io.tmpdir");

						// Backslashes become forward slashes, e.g. "C:\Temp\" becomes "C:/Temp/".
						logPath = logPath.replace("\\", "/");

						thisLine = thisLine.replace(REPLACE_LOG_PATH, logPath);
						fileString.append(thisLine);
					}
					else
					{
						fileString.append(thisLine);
					}

				}
			}
			catch (IOException e)
			{
				Logger.error(e);
			}

			try (BufferedWriter textOut = new BufferedWriter(new FileWriter(tmpConfigFile)))
			{
				textOut.write(fileString.toString());
			}
			catch (IOException e)
			{
				Logger.error(e);
			}

			return tmpConfigFile;
		}
		catch (IOException e1)
		{
			Logger.error(e1);
		}

		return null;

	}

	/**
	 * Copies the configuration file to user home directory.
	 */
	private void installConfigFile()
	{
		// find the installDir
		Logger.debug(" try starterLocationURI ...  ");
		String starterLocationURI = null;
		try
		{
			starterLocationURI = BoreumStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			Logger.debug("starterLocationURI : " + starterLocationURI);
		}
		catch (URISyntaxException e)
		{
			Logger.debug(starterLocationURI, e);
		}

		// The install dir is the folder containing this class's code source, e.g. the directory of
		// its jar.
		final String installDir = new File(starterLocationURI).getParent();
		Logger.debug("installDir : " + installDir);

		// config file should always installed @home
		// initial locale config file
		String configFileName = "boreum.xml";
		if (BoreumStarter.isBoreumIE())
		{
			configFileName = "boreumIE.xml";
		}
		final File userConfigFile = new File(System.getProperty("user.home"), configFileName);
		// An existing user config is never overwritten, so placeholders are filled in only on the
		// first install.
		if (userConfigFile.exists())
		{
			return;
		}
		else
		{
			Logger.debug("userConfigFile ist nicht vorhanden : " + userConfigFile.getAbsolutePath() + "\n\t kopiere installierte Konfiguration...");
			File tmpFile = replaceValues(new File(installDir, configFileName));
			copyFile(tmpFile, userConfigFile);
			try
			{
				// If the temp copy cannot be deleted now, it is removed when the JVM exits.
				Files.delete(tmpFile.toPath());
			}
			catch (IOException e1)
			{
				tmpFile.deleteOnExit();
			}
		}
	}

	/**
	 * Finished method copy the documentation (if needed) to the right locale. Installs afterwards the
	 * configuration file.
	 */
	public void finished(boolean unzipDocs)
	{

		if (unzipDocs)
		{
			File libs = new File(localAppFolder, Updater.LIBS_FOLDER_NAME);
			File zipFile = new File(libs, "doc.jar");

			if (zipFile.exists())
			{
				// Removing the old doc folder first keeps files from earlier contents from
				// remaining after extraction.
				File docFolder = new File(localAppFolder, "doc");
				// delete /doc if exists
				deleteFile(docFolder);

				// unzip /doc.jar
				docFolder.mkdir();
				extractDoc(docFolder, zipFile);

				// set "-Dboreum.helppath" to extracted docu path
				System.setProperty("boreum.helppath", "file:///" + docFolder.getAbsolutePath());
			}
		}
		installConfigFile();
	}

	/**
	 * Lock the boreum by using the lockfile.
	 */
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
		// The hook removes the lock when the JVM exits. It is registered even if taking the lock
		// failed.
		Runtime.getRuntime().addShutdownHook(new Thread(BoreumStarter.this::unlock));
	}

	/**
	 * Check if the boreum is locked by another instance.
	 */
	public boolean isLocked()
	{
		return Utils.isLocked(lockfile);
	}

	/**
	 * Unlock boreum by deleting the lockfile.
	 */
	public void unlock()
	{
		Utils.unlock(lockfile);
	}

	/**
	 * Store the given arguments in the preferences. This allows the currently running instance to pick up those arguments and
	 * process them. Does not do anything in case of the Boreum IE version.
	 *
	 * @param args the application arguments
	 * @return {@code true} if a new instance should be started or {@code false} if the arguments were stored for the
	 *         running instance
	 */
	public boolean storeArguments(String[] args)
	{
		// The IE variant never stores arguments and always starts a new instance.
		if (BoreumStarter.isBoreumIE())
		{
			// simply start a new instance
			return true;
		}
		else
		{
			processParameters(args);
			return false;
		}
	}

	/**
	 * Starts the offline application and passes the given parameters to its main method.
	 */
	private void startOfflineApp(final String[] args)
	{
		try
		{
			Class<?> clazz = Class.forName("de.bos_bremen.ecard.client.gui.SignerMainStarter");
			Method main = clazz.getMethod("main", String[].class);
			// The cast to Object passes the array as the single String[] argument of main instead
			// of spreading it as varargs. The receiver is ignored because main is static.
			main.invoke(clazz, (Object)args);
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Delete the outdated files of the folder, even if it is not empty.
	 */
	public static void delete(File file)
	{
		if (file == null || !file.exists())
		{
			return;
		}

		if (file.isDirectory())
		{
			for (File f : file.listFiles())
			{
				delete(f);
			}
		}

		deleteOutdated(file);
	}

	/**
	 * Delete the file only if it was last modified more than an hour ago.
	 */
	private static void deleteOutdated(File file)
	{
		Calendar threshold = Calendar.getInstance();
		threshold.add(Calendar.HOUR, -1);

		Calendar lastModified = Calendar.getInstance();
		lastModified.setTimeInMillis(file.lastModified());

		// Deleted only when last modified more than an hour ago, e.g. 90 minutes ago yes, 30
		// minutes ago no. A non-empty directory fails and is logged.
		if (threshold.after(lastModified))
		{
			try
			{
				Files.delete(file.toPath());
			}
			catch (IOException e)
			{
				Logger.error("could not delete file: " + file);
			}
		}
	}

	/**
	 * The main method handles the startup of the client sided application.
	 */
	public static void main(String[] args) throws IOException
	{
		try
		{
			// redirect the system outputs into log files
			File tempDir = new File(System.getProperty("java.io.tmpdir"), "Drariren KG");
			String subDirName = isBoreumIE() ? "DrarirenDataBoreumIE" : "DrarirenDataBoreumOffline";
			tempDir = new File(tempDir, subDirName);
			// Removes only files older than an hour. The folder survives while it holds recent
			// files and is recreated below if it was removed.
			delete(tempDir);

			if (!tempDir.exists())
			{
				tempDir.mkdirs();
			}

			// out
			File file = new File(tempDir, System.currentTimeMillis() + ".out.log");
			System.setOut(new PrintStream(file));

			// err
			file = new File(tempDir, System.currentTimeMillis() + ".err.log");
			System.setErr(new PrintStream(file));

			// out, the first pair is closed as it is replaced
			file = new File(tempDir, System.currentTimeMillis() + ".out.log");
			System.out.close();
			System.setOut(new PrintStream(file));

			// err
			file = new File(tempDir, System.currentTimeMillis() + ".err.log");
			System.err.close();
			System.setErr(new PrintStream(file));
		}
		catch (FileNotFoundException e)
		{
			Logger.error(e);
		}

		System.out.println("Current install dir: "
		        + BoreumStarter.class.getProtectionDomain().getCodeSource().getLocation().getFile());

		// wait a short randomized time before starting
		SecureRandom random = new SecureRandom();

		try
		{
			final int maxWaitMilliSecondsBeforeStarting = 4_000;
			// nextInt(4000) gives a wait of 0 to 3999 ms.
			int nextInt = random.nextInt(maxWaitMilliSecondsBeforeStarting);
			Logger.debug("Wait " + nextInt + "ms to start main().");
			Thread.sleep(nextInt);
		}
		catch (InterruptedException e)
		{
			Logger.debug("Could't wait.");
			// Restores the interrupt flag so that callers further up can still see it.
			Thread.currentThread().interrupt();
		}

		/*
		 * default values
		 */
		if (System.getProperty("update.filename") == null)
		{
			System.setProperty("update.filename", "DrarirenBoreum.xml");
		}
		// The language is normalized before the config is installed, so the process and
		// @USER_LOCALE@ use the same value.
		System.setProperty("user.language", checkUserLanguage());

		// "appdata" is resolved against the working directory.
		BoreumStarter starter = new BoreumStarter(new File("appdata"));
		// Read before lock() so that it reflects another instance; lock() takes the lock only when
		// it is free.
		final boolean wasLocked = starter.isLocked();
		Logger.debug("was locked: " + wasLocked);
		starter.lock();

		boolean startNewInstance = true;
		if (wasLocked)
		{
			startNewInstance = starter.storeArguments(args);
		}

		if (startNewInstance)
		{
			// extract Config
			starter.installConfigFile();

			// A newly started instance also stores its arguments in the preferences before passing
			// them to the offline app.
			starter.startOfflineApp(processParameters(args));
		}
	}

	private static String checkUserLanguage()
	{
		// only german and english are supported
		String language = System.getProperty("user.language");
		// Anything other than "de" or "en", including an unset property, falls back to "de", e.g.
		// "fr" gives "de".
		if (!"de".equals(language) && !"en".equals(language))
		{
			//fallback to german
			return "de";
		}
		return language;
	}
}
