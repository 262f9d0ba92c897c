package de.drariren.updater.client.proxy;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A proxy selector that knows the hosts to reach without the proxy, as Windows' ProxyOverride
 * lists them.
 */
public abstract class AbstractProxySelector extends ProxySelector
{
	public static final List<Proxy> NO_PROXY_LIST = List.of(Proxy.NO_PROXY);

	private final List<UriFilter> proxyByPass = new ArrayList<>();

	/**
	 * Reads a ProxyOverride value: host patterns separated by ";", "*" standing for any text, and
	 * "&lt;local&gt;" for every host name without a dot. Null adds nothing.
	 */
	protected void parseProxyByPass(String proxyOverride)
	{
		if (proxyOverride == null)
		{
			return;
		}
		for (String entry : proxyOverride.split(";"))
		{
			String hostPattern = entry.trim();
			if (hostPattern.equals("<local>"))
			{
				proxyByPass.add(uri -> uri.getHost().indexOf('.') < 0);
			}
			else if (!hostPattern.isEmpty())
			{
				Pattern pattern = Pattern.compile(("\\Q" + hostPattern + "\\E").replace("*", "\\E.*\\Q"),
						Pattern.CASE_INSENSITIVE);
				proxyByPass.add(uri -> pattern.matcher(uri.getHost()).matches());
			}
		}
	}

	/**
	 * @return true if the URI's host matches one of the ProxyOverride entries
	 */
	protected boolean proxyByPassFor(URI uri)
	{
		return uri.getHost() != null && proxyByPass.stream().anyMatch(filter -> filter.accept(uri));
	}
}
