/*
 * Sets up process-wide networking for the client. On construction it may pick a proxy selector
 * from the operating system, fill in default socket timeouts and print the system properties to
 * standard error, leaving out password keys. It then registers itself as the JVM's default
 * Authenticator. readSystemProxy chooses, per OS, between proxy system properties, a PAC script
 * named in the Windows registry, a platform selector, or a selector that always answers with no
 * proxy. Credentials the JVM asks for are cached per scheme, requestor type, host and port, so a
 * successful answer is reused for the same target.
 */
package de.drariren.updater.client;

import de.drariren.updater.Logger;
import de.drariren.updater.OSType;
import de.drariren.updater.client.proxy.AbstractProxySelector;
import de.drariren.updater.client.proxy.CoreController;
import de.drariren.updater.client.proxy.LinuxProxySelector;
import de.drariren.updater.client.proxy.ProxyConstants;
import de.drariren.updater.client.proxy.WindowsProxySelector;
import de.drariren.updater.client.proxy.pac.PacProxySelector;
import de.drariren.updater.utils.SystemEnvironment;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class Nettings extends Authenticator
{

	private final CoreController controller;

	/**
	 * Cached credentials, keyed by scheme, requestor type, host and port joined without
	 * separators; each value holds a user name and a password.
	 */
	private final Map<String, AbstractMap.SimpleEntry<String, String>> credentialsMap;

	/**
	 * Set by create; getInstance returns null until create has run, and a later create replaces
	 * it.
	 */
	private static Nettings instance;

	private Nettings(CoreController controller)
	{
		this.controller = controller;

		// When system settings are not wanted, no selector is read and the JVM's default selector
		// stays in place.
		ProxySelector proxy = controller.useSystemNettings() ? readSystemProxy() : null;

		if (proxy != null)
		{
			Logger.info("Using " + proxy.getClass().getName() + " as ProxySelector");
			// Only a PAC-based selector is installed as the default here; other selectors are only
			// logged. On Windows, readSystemProxy returns null when proxy system properties are
			// set, which leaves those properties in charge.
			if (proxy instanceof PacProxySelector)
			{
				ProxySelector.setDefault(proxy);
			}
		}

		// Values are in milliseconds: 30 s to connect and 180 s to read. A value already set, for
		// example on the command line, is kept.
		if (!System.getProperties().containsKey("sun.net.client.defaultConnectTimeout"))
		{
			System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
		}

		if (!System.getProperties().containsKey("sun.net.client.defaultReadTimeout"))
		{
			System.setProperty("sun.net.client.defaultReadTimeout", "180000");
		}

		try
		{
			// print system properties but filter out system passwords
			Properties props = new Properties();
			// Any key whose name contains "password", in any letter case, is left out before
			// printing.
			Map<Object, Object> propertySet = System.getProperties()
					.entrySet()
					.stream()
					.filter(e -> !e.getKey().toString().toLowerCase().contains("password"))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			props.putAll(propertySet);
			props.store(System.err, "");
		} catch (IOException e)
		{
			// we should never end here
		}

		credentialsMap = new HashMap<>();

		// Registering last means the credential map exists before the JVM can call back into
		// getPasswordAuthentication.
		Authenticator.setDefault(this);
	}

	public static Nettings create(UpdaterController controller)
	{
		instance = new Nettings(controller);
		return instance;
	}

	public static Nettings getInstance()
	{
		return instance;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		PasswordAuthentication passwordAuthentication;

		// Example: a proxy challenge with scheme "Basic" from host gw on port 3128 gives the key
		// "BasicPROXYgw3128".
		String key = getRequestingScheme() + getRequestorType() + getRequestingHost() + getRequestingPort();

		// see if proxy credentials exist as system properties and get them; a server gets none of them
		if (getRequestorType() == RequestorType.PROXY && checkSystemProperties())
		{
			// Proxy credentials from system properties are re-read on every proxy challenge and
			// overwrite any cached pair for the key.
			String user = System.getProperty(ProxyConstants.HTTP_PROXY_USER.value());
			String password = System.getProperty(ProxyConstants.HTTP_PROXY_PASS.value());
			if (user != null && password != null)
			{
				credentialsMap.put(key, new AbstractMap.SimpleEntry<>(user, password));
			}
		}

		AbstractMap.SimpleEntry<String, String> savedCredentials = credentialsMap.get(key);

		if (savedCredentials == null) // no entry found in map or system properties
		{
			// read credentials from user
			passwordAuthentication = controller.getUsernameAndPassword(getRequestingScheme(), getRequestorType(), getRequestingHost(),
					getRequestingPort(), getRequestingURL(), getRequestingPrompt());

			// A null answer from the controller is not cached, so the next challenge for the same
			// key asks again.
			if (passwordAuthentication != null)
			{
				credentialsMap.put(key,
						new AbstractMap.SimpleEntry<>(passwordAuthentication.getUserName(),
								new String(passwordAuthentication.getPassword())));
			}
		}
		else // entry found in map
		{
			// A new PasswordAuthentication is built from the cached strings on each call.
			passwordAuthentication = new PasswordAuthentication(savedCredentials.getKey(),
					savedCredentials.getValue().toCharArray());
		}

		return passwordAuthentication;

	}

	/**
	 * Returns null only on Windows when proxy system properties are set; callers must handle that
	 * case.
	 */
	public static ProxySelector readSystemProxy()
	{
		OSType currentOS = SystemEnvironment.currentOSType();
		if (currentOS == null)
		{
			return emptyProxySelector();
		}
		switch (currentOS)
		{
			case WINDOWS:
				// Besides the test, checkSystemProperties copies the proxy settings between HTTP
				// and HTTPS as a side effect.
				if (checkSystemProperties())
				{
					return null;
				}
				else
				{
					String regPath = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
					String key = "AutoConfigURL";
					List<Reg.Entry> pacEntries = new ArrayList<>();
					try
					{
						// A failed query is logged and leaves the list empty, which falls through
						// to WindowsProxySelector. After an interrupt the thread's interrupt flag
						// is set again.
						pacEntries = Reg.query(regPath, key);
					} catch (IOException | InterruptedException ex)
					{
						Logger.error(ex);
						if (ex instanceof InterruptedException)
						{
							Thread.currentThread().interrupt();
						}
					}
					PacProxySelector pacProxySelector;
					// Any AutoConfigURL entry leads to a PAC selector; if building it fails, this
					// also falls back to WindowsProxySelector.
					if (!pacEntries.isEmpty() && (pacProxySelector = buildPacProxySelector()) != null)
					{
						return pacProxySelector;
					}

				}
				return new WindowsProxySelector();
			case LINUX:
				return new LinuxProxySelector();
			default:
				return emptyProxySelector();
		}
	}

	/**
	 * Returns true when both host and port are set for HTTP or, failing that, for HTTPS. Before
	 * returning, it copies them to the other protocol, along with the user and password if both
	 * are set, and sets the proxy-set flag. HTTP wins when both are present: an HTTP proxy gw:3128
	 * overwrites any HTTPS host and port.
	 */
	private static boolean checkSystemProperties()
	{
		String httpHost = System.getProperty(ProxyConstants.HTTP_PROXY_HOST.value());
		String httpPort = System.getProperty(ProxyConstants.HTTP_PROXY_PORT.value());
		String httpUser = System.getProperty(ProxyConstants.HTTP_PROXY_USER.value());
		String httpPassword = System.getProperty(ProxyConstants.HTTP_PROXY_PASS.value());
		if (httpHost != null && httpPort != null)
		{
			System.setProperty(ProxyConstants.HTTP_PROXY_SET.value(), "true");
			System.setProperty(ProxyConstants.HTTPS_PROXY_HOST.value(), httpHost);
			System.setProperty(ProxyConstants.HTTPS_PROXY_PORT.value(), httpPort);
			if (httpUser != null && httpPassword != null)
			{
				System.setProperty(ProxyConstants.HTTPS_PROXY_USER.value(), httpUser);
				System.setProperty(ProxyConstants.HTTPS_PROXY_PASS.value(), httpPassword);
			}
			return true;
		}

		String httpsHost = System.getProperty(ProxyConstants.HTTPS_PROXY_HOST.value());
		String httpsPort = System.getProperty(ProxyConstants.HTTPS_PROXY_PORT.value());
		String httpsUser = System.getProperty(ProxyConstants.HTTPS_PROXY_USER.value());
		String httpsPassword = System.getProperty(ProxyConstants.HTTPS_PROXY_PASS.value());
		if (httpsHost != null && httpsPort != null)
		{
			System.setProperty(ProxyConstants.HTTP_PROXY_SET.value(), "true");
			System.setProperty(ProxyConstants.HTTP_PROXY_HOST.value(), httpsHost);
			System.setProperty(ProxyConstants.HTTP_PROXY_PORT.value(), httpsPort);
			if (httpsUser != null && httpsPassword != null)
			{
				System.setProperty(ProxyConstants.HTTP_PROXY_USER.value(), httpsUser);
				System.setProperty(ProxyConstants.HTTP_PROXY_PASS.value(), httpsPassword);
			}
			return true;
		}
		return false;
	}

	/**
	 * Used for an unknown or unlisted OS: every URI goes direct and connection failures are
	 * ignored.
	 */
	private static ProxySelector emptyProxySelector()
	{
		return new ProxySelector()
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				return AbstractProxySelector.NO_PROXY_LIST;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
			{
			}
		};
	}

	private static PacProxySelector buildPacProxySelector()
	{
		try
		{
			return new PacProxySelector();

		} catch (IOException e)
		{
			// Only one level of cause is unwrapped for the logged message; the null return lets
			// the caller fall back to WindowsProxySelector.
			Throwable t = e;
			if (t.getCause() != null)
			{
				t = t.getCause();
			}
			Logger.error("Error creating the PacProxySelector. " + t.getMessage());
			return null;
		}
	}


}
