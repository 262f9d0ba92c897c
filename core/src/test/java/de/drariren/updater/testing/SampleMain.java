package de.drariren.updater.testing;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Properties;

/**
 * The application the tests publish: records in the system property sample.started the version
 * its jar on the class path names and its arguments.
 */
public class SampleMain
{
	public static void main(String[] args) throws Exception
	{
		Properties properties = new Properties();
		URLConnection connection = Thread.currentThread().getContextClassLoader().getResource("sample.properties").openConnection();
		// not the jar file cached by an earlier start in this JVM
		connection.setUseCaches(false);
		try (InputStream in = connection.getInputStream())
		{
			properties.load(in);
		}
		System.setProperty("sample.started", properties.getProperty("version") + " " + Arrays.toString(args));
	}
}
