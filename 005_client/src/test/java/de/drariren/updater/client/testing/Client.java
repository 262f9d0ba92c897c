package de.drariren.updater.client.testing;

import de.drariren.updater.client.Updater;

import com.sun.net.httpserver.HttpServer;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

/**
 * Runs the client in this JVM as its users start it, against a download server on this machine
 * that serves a folder and records what is asked for.
 */
public final class Client implements AutoCloseable
{
	/**
	 * The windows opened in this JVM, in order.
	 */
	public static final List<Window> OPENED = new CopyOnWriteArrayList<>();

	static
	{
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event.getID() == WindowEvent.WINDOW_OPENED)
			{
				OPENED.add(((WindowEvent)event).getWindow());
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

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

	/**
	 * @return the last frame opened with the application's name as its title
	 */
	public JFrame frame()
	{
		return (JFrame)OPENED.stream()
				.filter(window -> window instanceof JFrame && appName.equals(((JFrame)window).getTitle()))
				.reduce((first, last) -> last)
				.orElseThrow();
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
