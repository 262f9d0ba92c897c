/*
 * Declares a callback contract: a useSystemNettings flag, and a lookup returning
 * PasswordAuthentication for the request details Authenticator exposes.
 */
package de.drariren.updater.client.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

public interface CoreController
{

	boolean useSystemNettings();

	PasswordAuthentication getUsernameAndPassword(String scheme, Authenticator.RequestorType requestorType,
			String host, int port, URL url, String prompt);
}
