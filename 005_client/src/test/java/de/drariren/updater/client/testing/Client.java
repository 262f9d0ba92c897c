package de.drariren.updater.client.testing;

import de.drariren.updater.client.Updater;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the client in this JVM as its users start it, against a download server on this machine
 * that serves a folder and records what is asked for.
 */
public final class Client implements AutoCloseable
{
	public final Path server;

	public final List<String> requests = new CopyOnWriteArrayList<>();

	private final HttpServer http;

	private final String appName;

	/**
	 * @param root the folder for app data (gc.folder); the server serves root/server
	 */
	public Client(Path root, String appName) throws IOException
	{
		this.appName = appName;
		server = root.resolve("server");
		Files.createDirectories(server);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			requests.add(path);
			Path file = server.resolve(path);
			if (Files.isRegularFile(file))
			{
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		http.start();
		System.setProperty("gc.folder", root.toString());
		System.setProperty("download.server.url", url());
		System.setProperty("update.filename", "update.xml");
		System.setProperty("manufacturer.name", "Sample");
		System.setProperty("installer.version", "1.0");
	}

	public String url()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public Path appFolder()
	{
		return Path.of(System.getProperty("gc.folder"), "Sample", appName);
	}

	/**
	 * Starts the client as a user does; the lock it takes is released as its process would at its
	 * end.
	 *
	 * @return what the started application recorded (version and arguments), null if none started
	 */
	public String start(String... args) throws IOException
	{
		System.setProperty("application.folderName", appName);
		System.clearProperty("sample.started");
		requests.clear();
		Updater.main(args);
		Files.deleteIfExists(appFolder().resolve("STARTLOCK"));
		return System.getProperty("sample.started");
	}

	@Override
	public void close()
	{
		http.stop(0);
	}
}
