/*
 * Gives the JVM's networking properties for HTTP and HTTPS proxies (host, port, user, password and
 * bypass hosts) names as constants. Callers read and set them through value() instead of repeating
 * the property strings.
 */
package de.drariren.updater.client.proxy;

/**
 * The JVM's proxy properties.
 */
public enum ProxyConstants
{
	HTTP_PROXY_SET("http.proxySet"),

	HTTP_PROXY_HOST("http.proxyHost"),

	HTTP_PROXY_PORT("http.proxyPort"),

	HTTP_PROXY_USER("http.proxyUser"),

	HTTP_PROXY_PASS("http.proxyPassword"),

	HTTPS_PROXY_HOST("https.proxyHost"),

	HTTPS_PROXY_PORT("https.proxyPort"),

	HTTPS_PROXY_USER("https.proxyUser"),

	HTTPS_PROXY_PASS("https.proxyPassword"),

	HTTP_NON_PROXY_HOSTS("http.nonProxyHosts"),

	HTTPS_NON_PROXY_HOSTS("https.nonProxyHosts");

	private final String value;

	ProxyConstants(String value)
	{
		this.value = value;
	}

	public String value()
	{
		return value;
	}
}
