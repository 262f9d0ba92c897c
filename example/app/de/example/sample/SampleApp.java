package de.example.sample;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * The sample application of the publishing example: says that it started, with its arguments and
 * the greeting of its configuration.
 */
public class SampleApp
{
	public static void main(String[] args) throws Exception
	{
		Properties config = new Properties();
		try (InputStream in = SampleApp.class.getResourceAsStream("/sample.properties"))
		{
			if (in != null)
			{
				config.load(in);
			}
		}
		System.out.println("Sample application started with arguments " + Arrays.toString(args) + ": "
				+ config.getProperty("greeting", "no configuration"));
	}
}
