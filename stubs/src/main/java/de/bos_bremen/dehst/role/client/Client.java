package de.bos_bremen.dehst.role.client;

import java.util.Arrays;

/**
 * Stand-in for the DEHST client that DEHSTStarter starts: that application is not this
 * project's. It says that it started and with which arguments, nothing more.
 */
public class Client
{
	public static void main(String[] args)
	{
		System.out.println("Client started with arguments " + Arrays.toString(args));
	}
}
