package de.drariren.updater.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils
{

	private StreamUtils()
	{

	}


	/**
	 * Reads both streams to the first difference; neither is closed.
	 *
	 * @return true if both streams hold the same bytes
	 */
	public static boolean contentEquals(InputStream input1, InputStream input2) throws IOException
	{
		InputStream in1 = new BufferedInputStream(input1);
		InputStream in2 = new BufferedInputStream(input2);
		for (int b = in1.read(); b != -1; b = in1.read())
		{
			if (b != in2.read())
			{
				return false;
			}
		}
		return in2.read() == -1;
	}
}
