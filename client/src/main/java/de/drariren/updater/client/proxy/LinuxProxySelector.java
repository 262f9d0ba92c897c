/*
 * Chooses between a direct connection and one HTTP proxy from environment variables and
 * application properties. The constructor first copies http_proxy, https_proxy and no_proxy into
 * the application PropertiesManager, then reads proxy.host, proxy.port, proxy.bypass,
 * proxy.userName and proxy.password back. When a proxy is found, it builds the proxy entry and
 * mirrors host, port, bypass list and credentials into JVM system properties. select returns the
 * same shared list for every URI, and connectFailed changes nothing.
 */
package de.drariren.updater.client.proxy;

import de.drariren.updater.Logger;
import de.drariren.updater.client.PropertiesManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxProxySelector extends ProxySelector
{
	/**
	 * Static, so every instance shares this list and each constructor call appends one more entry
	 * to it.
	 */
	private static final List<Proxy> PROXYS = new ArrayList<>();
	
	/**
	 * Create ProxySelector for Unix.
	 */
	public LinuxProxySelector()
	{
		Logger.info("Trying to use LinuxProxySelector for proxy handling.");
		// Runs first so that values parsed from the environment are already stored as properties
		// when they are read below.
		setProxyByEnvironment();
		
		String host = PropertiesManager.getAppInstance()
				.getProperty("proxy.host", null);
		String port = PropertiesManager.getAppInstance()
				.getProperty("proxy.port", null);
		
		// Both host and port are required, an empty value counting as missing; otherwise
		// connections go direct and no proxy system properties are set.
		boolean hasProxyEntry = !(host == null || port == null || host.isEmpty() || port.isEmpty());
		if (!hasProxyEntry) {
			PROXYS.add(Proxy.NO_PROXY);
			return;
		}
		
		// createUnresolved skips any DNS lookup here; a non-numeric port makes parseInt throw
		// NumberFormatException, which this constructor does not catch.
		PROXYS.add(new Proxy(Proxy.Type.HTTP, InetSocketAddress
				.createUnresolved(host,
						Integer.parseInt(port))));

		// HTTP and HTTPS get the same host and port.
		System.setProperty(ProxyConstants.HTTP_PROXY_HOST.value(), host);
		System.setProperty(ProxyConstants.HTTPS_PROXY_HOST.value(), host);
		System.setProperty(ProxyConstants.HTTP_PROXY_PORT.value(), port);
		System.setProperty(ProxyConstants.HTTPS_PROXY_PORT.value(), port);
		Logger.info(
				"http.proxyHost: " + System.getProperty(ProxyConstants.HTTP_PROXY_HOST.value(), ""));
		Logger.info(
				"http.proxyPort: " + System.getProperty(ProxyConstants.HTTP_PROXY_PORT.value(), ""));
		
		String bypass = PropertiesManager.getAppInstance()
				.getProperty("proxy.bypass", null);
		if (bypass != null && !bypass.isEmpty()) {
			ArrayList<String> nonProxyHosts = new ArrayList<>();
			// Entries are split on commas but not trimmed; for example "<local>,*.example.com"
			// becomes "localhost|*.example.com".
			String[] proxys = bypass.split(",");
			for (String entry : proxys) {
				if ("<local>".equals(entry) || "*.local".equals(entry)) {
					nonProxyHosts.add("localhost");
				}
				else {
					nonProxyHosts.add(entry);
				}
			}
			String propertyValue = String.join("|", nonProxyHosts);
			System.setProperty(ProxyConstants.HTTP_NON_PROXY_HOSTS.value(), propertyValue);
			Logger.info("http.nonProxyHosts: " + propertyValue);
		}
		
		// User and password are each set only when non-empty, independently of each other.
		String user = PropertiesManager.getAppInstance()
				.getProperty("proxy.userName", null);
		if (user != null && !user.isEmpty()) {
			System.setProperty(ProxyConstants.HTTP_PROXY_USER.value(), user);
			System.setProperty(ProxyConstants.HTTPS_PROXY_USER.value(), user);
		}
		
		String pass = PropertiesManager.getAppInstance()
				.getProperty("proxy.password", null);
		if (pass != null && !pass.isEmpty()) {
			System.setProperty(ProxyConstants.HTTP_PROXY_PASS.value(), pass);
			System.setProperty(ProxyConstants.HTTPS_PROXY_PASS.value(), pass);
		}
	}
	
	private void setProxyByEnvironment()
	{
		Logger.info("Search for proxy environment variables...");
		String httpProxy = null;
		String httpsProxy = null;
		String noProxy = null;
		Map<String, String> env = System.getenv();
		// equalsIgnoreCase matches both upper- and lower-case spellings; if both are present,
		// whichever the map yields last wins.
		for (Map.Entry<String, String> entry : env.entrySet()) {
			// credentials in the proxy URL are masked in the log
			if ("http_proxy".equalsIgnoreCase(entry.getKey())) {
				httpProxy = env.get(entry.getKey());
				Logger.info(entry.getKey() + "=" + httpProxy.replaceAll("[^/@]*@", "***@"));
				continue;
			}
			if ("https_proxy".equalsIgnoreCase(entry.getKey())) {
				httpsProxy = env.get(entry.getKey());
				Logger.info(entry.getKey() + "=" + httpsProxy.replaceAll("[^/@]*@", "***@"));
				continue;
			}
			if ("no_proxy".equalsIgnoreCase(entry.getKey())) {
				noProxy = env.get(entry.getKey());
				Logger.info(entry.getKey() + "=" + noProxy);
			}
		}
		
		if (httpProxy != null) {
			setProxyByEnvironment("http", httpProxy);
		}
		
		// Handled after http_proxy, so when both are set the HTTPS values replace the HTTP ones in
		// proxy.host and proxy.port.
		if (httpsProxy != null) {
			setProxyByEnvironment("https", httpsProxy);
		}
		
		if (noProxy != null) {
			PropertiesManager.getAppInstance().put("proxy.bypass", noProxy);
		}
	}
	
	private static final Pattern PROXY_PATTERN = Pattern.compile("(?:.+?//)?(.+?)(?::(\\d+)|$)");
	
	private void setProxyByEnvironment(String proxyKey, String envValue)
	{
		if (proxyKey == null || envValue == null)
		{
			return;
		}
		
		Matcher m = PROXY_PATTERN.matcher(envValue);
		boolean found = m.find();
		if (found)
		{
			String host = m.group(1);
			if (host == null)
			{
				return;
			}
			
			String port = m.group(2);
			if (port == null)
			{
				// Without an explicit port, 80 is stored.
				port = "80";
			}
			
			// User info is cut at the first "@" and split at its first ":". For example
			// "u:p@proxy" stores user "u", password "p" and host "proxy". Without a ":", the user
			// info is dropped and only the host is kept.
			int beginIndex = host.indexOf("@");
			if (beginIndex >= 0)
			{
				String value = host.substring(0, beginIndex);
				host = host.substring(beginIndex + 1);
				
				beginIndex = value.indexOf(":");
				if (beginIndex >= 0)
				{
					String userName = value.substring(0, beginIndex);
					String password = value.substring(beginIndex + 1);
					
					PropertiesManager.getAppInstance()
							.put("proxy.userName", userName);
					PropertiesManager.getAppInstance()
							.put("proxy.password", password);
				}
			}
			
			PropertiesManager.getAppInstance().put("proxy.host",
					host);
			PropertiesManager.getAppInstance().put("proxy.port",
					port);
		}
	}

	@Override
	public List<Proxy> select(URI uri)
	{
		// The URI is ignored; every request gets the same list.
		return PROXYS;
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
	{
		// Do nothing
	}

}
