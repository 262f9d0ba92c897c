package de.drariren.updater;

public enum SystemPropertyKey
{
	DOWNLOAD_SERVER_URL("download.server.url"),

	UPDATE_FILENAME("update.filename"),

	INSTALLER_VERSION("installer.version"),

	LOCAL_APP_DATA("local.app.data"),

	MANUFACTURER_NAME("manufacturer.name"),

	APPLICATION_FOLDER_NAME("application.folderName"),

	/**
	 * optional; Defaults to false
	 */
	UPDATER_DEBUG("updater.debug"),

	/**
	 * optional; Defaults to true
	 */
	UPDATER_OUTPUT_CONSOLE("updater.output.console"),

	/**
	 * optional; by default no file output
	 */
	UPDATER_OUTPUT_FILE("updater.output.file"),

	CONTROLLER_CLASS_NAME("controller.classname"),

	/**
	 * optional; a folder that another application shares for its app data and the properties file
	 */
	GC_FOLDER("gc.folder"),

	/**
	 * optional; threads verifying the local files, defaults to 10
	 */
	VERIFIER_THREAD_COUNT("verifier.thread.count");

	/**
	 * The system property key. toString returns it as well, so a constant can be used where the
	 * key string is expected.
	 */
	public final String key;

	private SystemPropertyKey(String key)
	{
		this.key = key;
	}

	/**
	 * Reverse lookup by property key; null or an unknown key yields null.
	 */
	public static SystemPropertyKey keyForName(String name)
	{
		if (name == null)
		{
			return null;
		}
		for (SystemPropertyKey key : values())
		{
			if (key.key.equals(name))
			{
				return key;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return key;
	}
}
