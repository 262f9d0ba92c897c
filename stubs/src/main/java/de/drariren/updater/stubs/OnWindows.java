package de.drariren.updater.stubs;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * Stand-in for a Windows machine: starts a program here as on Windows, so that its Windows paths
 * run (stubs/reg stands in for Windows' reg command). The JVM reads os.name when it first starts a
 * process, opens a socket or loads fonts, so these happen before os.name is set to a Windows name;
 * then the main class named first starts with the other arguments.
 */
public final class OnWindows
{
	private OnWindows()
	{
	}

	public static void main(String[] args) throws Exception
	{
		new ProcessBuilder("true").start().waitFor();
		SocketChannel.open().close();
		if (!GraphicsEnvironment.isHeadless())
		{
			GraphicsEnvironment.getLocalGraphicsEnvironment();
			new Font(Font.DIALOG, Font.PLAIN, 12).getFamily();
		}
		System.setProperty("os.name", "Windows 10");
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object)Arrays.copyOfRange(args, 1, args.length));
	}
}
