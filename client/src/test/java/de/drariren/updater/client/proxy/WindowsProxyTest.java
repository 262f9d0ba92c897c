/*
 * Each test writes registry text with the Internet Settings values under test and Common AppData
 * inside the temporary folder. It then either runs the client in its own process, with the local
 * test server as both proxy and download server, or queries Reg and WindowsProxySelector directly
 * in this JVM. Proxied requests land in client.proxied, direct ones in client.requests.
 */
package de.drariren.updater.client.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.Reg;
import de.drariren.updater.client.testing.Client;
import de.drariren.updater.stubs.OnWindows;
import de.drariren.updater.testing.Publisher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Windows proxy settings, read from the registry through the stand-in for Windows' reg
 * command (stubs/reg), which answers from the file that REG_DATA names.
 */
class WindowsProxyTest
{
	@TempDir
	Path root;

	@BeforeEach
	void home()
	{
		// Keeps the user's home inside the temporary folder; Client.launch passes user.home on to
		// each process it starts.
		System.setProperty("user.home", root.resolve("home").toString());
	}

	/**
	 * The client as on Windows, through the stand-in OnWindows.
	 */
	private static Client windows(Client client)
	{
		// Client.launch puts this class before ClientProcess on the command line, so the process
		// starts in OnWindows with ClientProcess's name as its first argument.
		client.launcher = OnWindows.class.getName();
		return client;
	}

	/**
	 * Writes the registry: the given values of the Internet Settings, and Common AppData.
	 */
	private Path registry(String internetSettings) throws Exception
	{
		// Laid out as reg query prints it: each key on a line of its own, then its values indented
		// as name, type and data.
		return Files.writeString(root.resolve("registry.txt"),
				"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\n" + internetSettings
						+ "\nHKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\n"
						+ "    Common AppData    REG_SZ    " + root.resolve("common") + "\n");
	}

	@Test
	void theRegistrysProxyCarriesTheDownloadsWhileItsOverridesGoDirect() throws Exception
	{
		try (Client client = windows(new Client(root, "windows")))
		{
			Publisher.publishSample(client.server, "1.0", false);
			// Without gc.folder the client uses Common AppData from the registry, which is why
			// app.jar lands under root/common below.
			System.clearProperty("gc.folder");
			// Both schemes name the test server as the proxy, while <local> and *.direct.example
			// are the hosts to reach directly.
			Path registry = registry("    ProxyEnable    REG_DWORD    0x1\n    ProxyServer    REG_SZ    http=127.0.0.1:" + client.port()
					+ ";https=127.0.0.1:" + client.port() + "\n    ProxyOverride    REG_SZ    <local>;*.direct.example\n");
			System.setProperty("download.server.url", "http://updates.example/");

			String output = client.run(Map.of("REG_DATA", registry.toString()), "");
			assertTrue(output.contains("sample.started=1.0 []"), output);
			// A proxied request is recorded by its URL's path without the leading slash, so
			// app.jar here shows the download went through the proxy.
			assertTrue(client.proxied.contains("app.jar"), client.proxied.toString());
			assertTrue(Files.exists(root.resolve("common/Sample/windows/libs/app.jar")));

			// this name is known to the proxy alone
			System.setProperty("download.server.url", "http://updates.direct.example/");
			output = client.run(Map.of("REG_DATA", registry.toString()), "Quit");
			assertTrue(output.contains("Proxy type: DIRECT"), output);
			assertEquals(List.of(), client.proxied);
		}
	}

	@Test
	void aPacScriptNamedInTheRegistryAnswersTheProxy() throws Exception
	{
		try (Client client = windows(new Client(root, "pac")))
		{
			Publisher.publishSample(client.server, "1.0", false);
			// The script answers every URL with a proxy at the test server itself, and
			// AutoConfigURL below names the script's place on that server.
			Files.writeString(client.server.resolve("proxy.pac"),
					"function FindProxyForURL(url, host) { return \"PROXY 127.0.0.1:" + client.port() + "\"; }\n");
			Path registry = registry("    AutoConfigURL    REG_SZ    " + client.url() + "proxy.pac\n");
			System.setProperty("download.server.url", "http://updates.example/");

			String output = client.run(Map.of("REG_DATA", registry.toString()), "");
			assertTrue(output.contains("sample.started=1.0 []"), output);
			assertTrue(client.proxied.contains("app.jar"), client.proxied.toString());
		}
	}

	@Test
	void theSelectorSendsOverrideHostsDirectAndParsesTheProxyServer() throws Exception
	{
		Files.writeString(Path.of(System.getenv("REG_DATA")), Files.readString(registry(
				"    ProxyEnable    REG_DWORD    0x1\n    ProxyServer    REG_SZ    proxy.example:8080\n"
						+ "    ProxyOverride    REG_SZ    <local>;*.direct.example\n    Unset    REG_NONE\n")));
		// A null value name lists all values under the key, the REG_NONE one without data
		// included.
		assertEquals(4, Reg.query("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", null).size());
		// The short root HKCU is taken as HKEY_CURRENT_USER.
		assertEquals("proxy.example:8080",
				Reg.query("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer").get(0).value);
		WindowsProxySelector selector = new WindowsProxySelector();
		// A host without a dot counts as local, so <local> sends it direct; the override match
		// ignores case, as a.Direct.example against *.direct.example shows.
		assertEquals(AbstractProxySelector.NO_PROXY_LIST, selector.select(new URI("http://intranet/")));
		assertEquals(AbstractProxySelector.NO_PROXY_LIST, selector.select(new URI("http://a.Direct.example/")));
		assertEquals(List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.example", 8080))),
				selector.select(new URI("http://updates.example/")));

		// What main writes to System.err is captured here, and System.err is restored before the
		// check.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream original = System.err;
		System.setErr(new PrintStream(err, true));
		WindowsProxySelector.main(new String[0]);
		System.setErr(original);
		assertTrue(err.toString().contains("host: proxy.corp.example") && err.toString().contains("port: 8080"), err.toString());
	}
}
