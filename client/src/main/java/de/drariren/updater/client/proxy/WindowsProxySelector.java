/*
 * Reads the current user's Internet Settings from the Windows registry through Reg.query to choose
 * between a direct connection and one HTTP proxy. ProxyEnable must be 1. ProxyServer then gives
 * host and port, taken from the "http=" part when the entry lists several schemes. ProxyOverride
 * is passed to the inherited parseProxyByPass and mirrored into the nonProxyHosts properties.
 * select checks the inherited proxyByPassFor first and otherwise returns the shared static list.
 */
package de.drariren.updater.client.proxy;

import de.drariren.updater.Logger;
import de.drariren.updater.client.Reg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class WindowsProxySelector extends AbstractProxySelector
{
	private String host;
	/**
	 * Stays 0 when ProxyServer has no ":port"; the port properties are then left unset.
	 */
	private int port;
	
	/**
	 * Static, so all instances share and append to this list.
	 */
	private static final List<Proxy> PROXYS = new ArrayList<>();

	/**
	 * Create ProxySelector for Windows.
	 */
	public WindowsProxySelector()
	{
		Logger.debug("Trying to use WindowsProxySelector for proxy handling.");
		try
		{
			String regPath = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
			String key = "ProxyEnable";
			List<Reg.Entry> entries = Reg.query(regPath, key);
			// Any value other than 1, or a missing entry, means a direct connection.
			boolean hasProxyEntry = !entries.isEmpty() && (Long) entries.get(0).value == 1;
			if (!hasProxyEntry)
			{
				PROXYS.add(Proxy.NO_PROXY);
				return;
			}
			
			key = "ProxyServer";
			entries = Reg.query(regPath, key);
			String proxyEntry = entries.isEmpty() ? null : (String) entries.get(0).value;
			if (proxyEntry != null)
			{
				// For "http=p:8080;https=q:8443" this keeps "p:8080"; a plain "p:8080" has no
				// "http=" part and is used whole.
				String[] split = proxyEntry.split(";");
				for (String str : split)
				{
					if (str.startsWith("http="))
					{
						proxyEntry = str.substring("http=".length());
					}
				}
				
				split = proxyEntry.split(":");
				host = split[0];
				if (split.length > 1)
				{
					port = Integer.parseInt(split[1]);
				}
				
				PROXYS.add(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port)));
				
				key = "ProxyOverride";
				entries = Reg.query(regPath, key);
				String proxyOverrideEntry = entries.isEmpty() ? null : (String) entries.get(0).value;
				
				// Stores the override list used later by proxyByPassFor in select.
				parseProxyByPass(proxyOverrideEntry);
				
				System.setProperty(ProxyConstants.HTTP_PROXY_SET.value(), "true");
				if (host != null)
				{
					System.setProperty(ProxyConstants.HTTP_PROXY_HOST.value(), host);
					System.setProperty(ProxyConstants.HTTPS_PROXY_HOST.value(), host);
				}
				if (port != 0)
				{
					System.setProperty(ProxyConstants.HTTP_PROXY_PORT.value(), String.valueOf(port));
					System.setProperty(ProxyConstants.HTTPS_PROXY_PORT.value(), String.valueOf(port));
				}
				if (proxyOverrideEntry != null)
				{
					// Entries are separated by ";" and "<local>" or "*.local" become "localhost";
					// for example "<local>;*.corp" gives "localhost|*.corp".
					String[] hosts = proxyOverrideEntry.split(";");
					StringBuilder sb = new StringBuilder();
					for (String str : hosts)
					{
						if ("<local>".equals(str) || "*.local".equals(str))
						{
							if (sb.length() != 0)
							{
								sb.append('|');
							}
							sb.append("localhost");
						}
						else
						{
							if (sb.length() != 0)
							{
								sb.append('|');
							}
							sb.append(str);
						}
					}
					System.setProperty(ProxyConstants.HTTP_NON_PROXY_HOSTS.value(), sb.toString());
					System.setProperty(ProxyConstants.HTTPS_NON_PROXY_HOSTS.value(), sb.toString());
				}
			}
			else if (!PROXYS.contains(Proxy.NO_PROXY))
			{
				PROXYS.add(Proxy.NO_PROXY);
			}
		}
		catch (InterruptedException | NumberFormatException | IOException ex)
		{
			// Restores the interrupt flag; every listed failure falls back to a direct connection,
			// and the contains check keeps NO_PROXY from being added twice.
			if (ex instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
			}
			Logger.info("Error parsing proxy from registry. Using direct connection");
			if (!PROXYS.contains(Proxy.NO_PROXY))
			{
				PROXYS.add(Proxy.NO_PROXY);
			}
		}
	}

	@Override
	public List<Proxy> select(URI uri)
	{
		// Bypassed hosts go direct before the proxy list is considered.
		if (proxyByPassFor(uri))
		{
			return NO_PROXY_LIST;
		}
		return PROXYS;
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
	{
		// Do nothing
	}
	
	/**
	 * Runs the ProxyServer parsing on a fixed sample and prints host "proxy.corp.example" and port
	 * 8080 to standard error.
	 */
	public static void main(String[] args) throws Exception
	{
		String proxyEntry = "http=proxy.corp.example:8080;https=proxy.corp.example:8080;ftp=proxy.corp.example:8080";
		String[] split = proxyEntry.split(";");
		for (String str : split)
		{
			if (str.startsWith("http="))
			{
				proxyEntry = str.substring("http=".length());
			}
		}
		
		split = proxyEntry.split(":");
		String host = split[0];
		System.err.println("\nhost: " + host);
		if (split.length > 1)
		{
			int port = Integer.parseInt(split[1]);
			System.err.println("\nport: " + port);
		}
	}
}
