package de.drariren.updater.testing;

import java.io.InputStream;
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
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("sample.properties"))
		{
			properties.load(in);
		}
		System.setProperty("sample.started", properties.getProperty("version") + " " + Arrays.toString(args));
	}
}
