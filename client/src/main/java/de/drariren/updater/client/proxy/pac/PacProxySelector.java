/*
 * Looks up the current user's AutoConfigURL in the Windows registry, loads the PAC script it
 * names, and passes every selection and failure report to the PAC library's selector built on that
 * script. Everything that can fail happens in the constructor, which throws IOException, so an
 * instance that exists has a script that was reported valid.
 */
package de.drariren.updater.client.proxy.pac;

import de.drariren.updater.client.Reg;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;

/**
 * Selects proxies by the PAC script that Windows' AutoConfigURL names.
 */
public class PacProxySelector extends ProxySelector
{
	private static final String REG_PATH = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

	private final ProxySelector pacSelector;

	/**
	 * @throws IOException if the registry holds no AutoConfigURL or its script can't be loaded
	 */
	public PacProxySelector() throws IOException
	{
		List<Reg.Entry> entries;
		try
		{
			entries = Reg.query(REG_PATH, "AutoConfigURL");
		}
		catch (InterruptedException e)
		{
			// Sets the interrupt flag again before turning the interruption into the IOException
			// the constructor declares.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		// Only the first entry is used, and an entry without a value counts as no AutoConfigURL.
		if (entries.isEmpty() || entries.get(0).value == null)
		{
			throw new IOException("No AutoConfigURL in " + REG_PATH);
		}
		String url = entries.get(0).value.toString();
		UrlPacScriptSource source = new UrlPacScriptSource(url);
		if (!source.isScriptValid())
		{
			throw new IOException("No PAC script could be loaded from " + url);
		}
		// The fully qualified name keeps the library's class apart from this class, which has the
		// same simple name.
		pacSelector = new com.github.markusbernhardt.proxy.selector.pac.PacProxySelector(source);
	}

	@Override
	public List<Proxy> select(URI uri)
	{
		return pacSelector.select(uri);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
	{
		pacSelector.connectFailed(uri, sa, ioe);
	}
}
