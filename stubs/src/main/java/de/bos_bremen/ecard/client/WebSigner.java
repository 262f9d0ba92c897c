package de.bos_bremen.ecard.client;

import java.util.Arrays;

/**
 * Stand-in for the web signer application that WebBoreumStarter starts: that application is not this
 * project's. It says that it started and with which arguments, nothing more.
 */
public class WebSigner
{
	public static void main(String[] args)
	{
		System.out.println("WebSigner started with arguments " + Arrays.toString(args));
	}
}
