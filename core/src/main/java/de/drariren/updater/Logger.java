/*
 * Writes timestamped log lines to standard error and, once set up, to a log file. Each level
 * method hands off to the synchronized log method. It drops DEBUG messages unless the debug
 * property is true, and takes the first stack frame outside Logger as the caller. It then builds
 * one line holding the time, level, caller location, message and any stack trace. File output
 * needs both the file property and a prior initLogFiles call; console output is on unless its
 * property turns it off.
 */
package de.drariren.updater;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{
	public static enum Type
	{
		INFO, DEBUG, ERROR;

		/**
		 * INFO gets a trailing space so every level takes five characters, matching DEBUG and
		 * ERROR.
		 */
		@Override
		public String toString()
		{
			if (this == INFO)
			{
				return name() + ' ';
			}
			return name();
		}
	}

	public static enum Output
	{
		CONSOLE, FILE
	}

	/**
	 * Read once when the class loads; Boolean.parseBoolean makes any value other than "true",
	 * ignoring case, mean false.
	 */
	public static final boolean DEBUG = Boolean.parseBoolean(System.getProperty(SystemPropertyKey.UPDATER_DEBUG.key,
			Boolean.FALSE.toString()));
	/**
	 * Only the presence of the property matters. The file path comes from initLogFiles; messages
	 * before it go to the console only.
	 */
	public static final boolean TOFILE = System.getProperty(SystemPropertyKey.UPDATER_OUTPUT_FILE.key) != null;
	/**
	 * Defaults to true when the property is absent; only a value parsing as false turns console
	 * output off.
	 */
	public static final boolean TOCONSOLE = Boolean.parseBoolean(System.getProperty(SystemPropertyKey.UPDATER_OUTPUT_CONSOLE.key,
			Boolean.TRUE.toString()));

	/**
	 * Null until initLogFiles runs, so earlier messages skip the file.
	 */
	private static File logFile;

	/**
	 * Makes the session header appear once per JVM, before the first line written to the file.
	 */
	private static boolean firstWriteInLifeCycle = true;

	public static void initLogFiles(Path appFolder)
	{
		logFile = appFolder.resolve("updater.log").toFile();
	}

	public static final void info(String message)
	{
		log(Type.INFO, message, null);
	}

	public static final void info(Throwable t)
	{
		log(Type.INFO, null, t);
	}

	public static final void info(String message, Throwable t)
	{
		log(Type.INFO, message, t);
	}

	public static final void debug(String message)
	{
		log(Type.DEBUG, message, null);
	}

	public static final void debug(Throwable t)
	{
		log(Type.DEBUG, null, t);
	}

	public static final void debug(String message, Throwable t)
	{
		log(Type.DEBUG, message, t);
	}

	public static final void error(String message)
	{
		log(Type.ERROR, message, null);
	}

	public static final void error(Throwable throwable)
	{
		log(Type.ERROR, null, throwable);
	}

	public static final void error(String message, Throwable throwable)
	{
		log(Type.ERROR, message, throwable);
	}

	/**
	 * Synchronized so lines from several threads neither interleave nor write the session header
	 * twice.
	 */
	private static final synchronized void log(Type type, String msg, Throwable throwable)
	{
		if (type == Type.DEBUG && !DEBUG)
		{
			return;
		}
		// The first frame whose class is not Logger is the code that called info, debug or error,
		// past log and the level method.
		Throwable t = new Throwable();
		StackTraceElement caller = null;
		for (StackTraceElement element : t.getStackTrace())
		{
			String className = element.getClassName();
			if (!className.equals(Logger.class.getName()))
			{
				caller = element;
				break;
			}
		}
		if (caller == null)
		{
			// With no frame outside Logger there is no caller to report, and nothing is logged.
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()));
		sb.append(' ');
		sb.append(type.toString());
		sb.append(' ');
		sb.append(caller.getClassName());
		sb.append('.');
		sb.append(caller.getMethodName());
		sb.append('(');
		sb.append(caller.getFileName());
		sb.append(':');
		if (caller.isNativeMethod())
		{
			sb.append("native");
		}
		else if (caller.getLineNumber() < 0)
		{
			sb.append("unknown");
		}
		else
		{
			sb.append(caller.getLineNumber());
		}
		sb.append(')');
		sb.append(' ');
		sb.append('-');
		sb.append(' ');
		if (msg != null)
		{
			sb.append(msg);
		}
		if (throwable != null)
		{
			sb.append('\n');
			sb.append('\t');
			sb.append('\t');
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			throwable.printStackTrace(pw);
			pw.flush();
			sb.append(sw.toString());
		}
		String message = sb.toString();
		// File output needs both the file property and a path from initLogFiles.
		if (TOFILE && logFile != null)
		{
			appendToFile(message);
		}
		if (TOCONSOLE)
		{
			appendToConsole(message);
		}
	}

	private static void appendToConsole(String message)
	{
		System.err.println(message);
	}

	private static void appendToFile(String message)
	{
		try
		{
			if (!logFile.exists())
			{
				logFile.getParentFile().mkdirs();
			}
			// The writer opens in append mode for each message and closes in finally, so every
			// line reaches the file right away.
			FileWriter writer = new FileWriter(logFile, true);
			try
			{
				if (firstWriteInLifeCycle)
				{
					writer.append('\n');
					writer.append('\n');
					writer.append("__________________________________________");
					writer.append('\n');
					writer.append("Session started at ");
					writer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()));
					writer.append('\n');
					firstWriteInLifeCycle = false;
				}
				writer.append(message);
				writer.append('\n');
			}
			finally
			{
				try
				{
					writer.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
