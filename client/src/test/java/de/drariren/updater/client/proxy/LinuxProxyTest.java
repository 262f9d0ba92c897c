/*
 * Each test sets up proxy settings, either saved in the application's properties file or given as
 * environment variables. It then runs the client as a child process and reads its output for the
 * started version, the dialogs shown and the proxy details. client() publishes the sample and sets
 * the download URL. save() writes the settings where the child is expected to read them. run's
 * second argument lists the answers to give the dialogs in turn.
 */
package de.drariren.updater.client.proxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.client.gui.NettingsProxyDialog;
import de.drariren.updater.client.testing.Client;
import de.drariren.updater.testing.Publisher;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client in processes of their own, its downloads going through a proxy on this machine to a
 * download server whose name only the proxy knows.
 */
class LinuxProxyTest
{
	@TempDir
	Path root;

	private Client client(String appName) throws Exception
	{
		Client client = new Client(root, appName);
		Publisher.publishSample(client.server, "1.0", false);
		System.setProperty("download.server.url", "http://updates.example/");
		return client;
	}

	private void save(String appName, String settings) throws Exception
	{
		// The settings file goes under Sample, then the application name, inside the root.
		Path file = root.resolve("Sample").resolve(appName).resolve("updater.properties");
		Files.createDirectories(file.getParent());
		Files.writeString(file, settings);
	}

	@Test
	void theEnvironmentsProxyCarriesTheDownloads() throws Exception
	{
		try (Client client = client("environment"))
		{
			// The variables reach only the child process. no_proxy names an unrelated host, so the
			// download host is not bypassed.
			String output = client.run(Map.of("http_proxy", "http://127.0.0.1:" + client.port(), "no_proxy", "nothing.example"), "");
			assertTrue(output.contains("sample.started=1.0 []"), output);
			assertTrue(client.proxied.containsAll(List.of("update.xml", "app.jar", "config.jar")), client.proxied.toString());
		}
	}

	@Test
	void savedSettingsAndCredentialsCarryTheDownloadsThroughAProxyThatAsksForThem() throws Exception
	{
		try (Client client = client("saved"))
		{
			// From here the proxy rejects requests that come without these credentials.
			client.requireProxyCredentials("user", "secret");
			save("saved", "proxy.host=127.0.0.1\nproxy.port=" + client.port() + "\nproxy.bypass=nothing.example\n"
					+ "proxy.userName=user\nproxy.password=secret\n");
			String output = client.run(Map.of(), "");
			assertTrue(output.contains("sample.started=1.0 []"), output);
			assertTrue(client.proxied.contains("app.jar"));

			// the proxy's credentials are not handed to a download server that asks for its own
			client.requireServerCredentials("reader", "word");
			// The server's own credentials are typed into the authentication dialog and confirmed,
			// and the output must show that dialog.
			output = client.run(Map.of(), "=reader|=word|OK");
			assertTrue(output.contains("sample.started=1.0 []") && output.contains("Dialog: Authentication"), output);
		}
	}

	@Test
	void withoutSavedCredentialsTheDialogAsksOnceAndCancelLeavesTheRequestWithoutThem() throws Exception
	{
		try (Client client = client("asked"))
		{
			client.requireProxyCredentials("user", "secret");
			// empty credentials, as the proxy dialog saves them, count as none
			save("asked", "proxy.host=127.0.0.1\nproxy.port=" + client.port() + "\nproxy.bypass=nothing.example\n"
					+ "proxy.userName=\nproxy.password=\n");
			// Only one set of answers is given, so one prompt has to serve every download through
			// the proxy.
			String asked = client.run(Map.of(), "=user|=secret|OK");
			assertTrue(asked.contains("sample.started=1.0 []"), asked);
			assertTrue(asked.contains("Dialog: Authentication"), asked);

			// Cancel on the credentials dialog, then Quit on the error dialog that follows, so
			// nothing starts.
			String cancelled = client.run(Map.of(), "Cancel;Quit");
			assertTrue(cancelled.contains("sample.started=null"), cancelled);
			assertTrue(cancelled.contains("Dialog: Update failed") && !cancelled.contains("not shown"), cancelled);
		}
	}

	@Test
	void settingsSavedEmptyByTheProxyDialogLeaveTheConnectionsDirect() throws Exception
	{
		try (Client client = client("cleared"))
		{
			// This test uses the client's real URL, because the connections are meant to go
			// direct, without a proxy.
			System.setProperty("download.server.url", client.url());
			// Empty values must count as no proxy at all.
			save("cleared", "proxy.host=\nproxy.port=\nproxy.userName=\nproxy.password=\n");
			String output = client.run(Map.of(), "");
			assertTrue(output.contains("sample.started=1.0 []"), output);
		}
	}

	@Test
	void theErrorDialogShowsTheProxyAndItsNetworkButtonSavesNewSettings() throws Exception
	{
		int closedPort;
		// Binding port 0 and closing the socket gives a local port that nothing listens on, so the
		// saved proxy refuses every connection.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		try (Client client = client("settings"))
		{
			save("settings", "proxy.host=127.0.0.1\nproxy.port=" + closedPort + "\nproxy.bypass=nothing.example\n");
			// On the error dialog, Proxy settings is pressed and then Quit. The proxy dialog that
			// opens gets the working host and port.
			String failed = client.run(Map.of(), "Proxy settings ...|Quit;=127.0.0.1|=" + client.port() + "|OK");
			assertTrue(failed.contains("Proxy type: HTTP") && failed.contains("Proxy address: 127.0.0.1"), failed);
			assertTrue(failed.contains("Dialog: Proxy settings") && !failed.contains("not shown"), failed);
			// The new port is saved in the settings file, so the next run starts without any
			// answers.
			assertTrue(Files.readString(root.resolve("Sample/settings/updater.properties")).contains("proxy.port=" + client.port()));

			String output = client.run(Map.of(), "");
			assertTrue(output.contains("sample.started=1.0 []"), output);
		}
	}

	@Test
	void theProxyDialogAlonePrintsWhatWasEntered() throws Exception
	{
		// The program property makes the child run the proxy dialog on its own. It is cleared in
		// finally, so later tests run the client.
		System.setProperty("program", NettingsProxyDialog.class.getName());
		try (Client client = new Client(root, "dialog"))
		{
			String output = client.run(Map.of(), "=proxy.example|=80|OK");
			// The dialog prints the entered host and port indented, which lets the test read them
			// back.
			assertTrue(output.contains("    host: proxy.example\n    port: 80\n"), output);
		}
		finally
		{
			System.clearProperty("program");
		}
	}
}
