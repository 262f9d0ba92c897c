package de.bos_bremen.ecard.client.gui;

import java.util.Arrays;

/**
 * Stand-in for the offline signer application that BoreumStarter starts: that application is not this
 * project's. It says that it started and with which arguments, nothing more.
 */
public class SignerMainStarter
{
	public static void main(String[] args)
	{
		System.out.println("SignerMainStarter started with arguments " + Arrays.toString(args));
	}
}
