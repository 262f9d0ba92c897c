package de.drariren.updater.client.testing;

import de.drariren.updater.Utils;
import de.drariren.updater.client.Updater;
import de.drariren.updater.client.gui.ProgressView;

import com.sun.net.httpserver.HttpServer;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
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

	/**
	 * What was asked for through this server as a proxy.
	 */
	public final List<String> proxied = new CopyOnWriteArrayList<>();

	/**
	 * The main class through which run starts ClientProcess, if any.
	 */
	public String launcher;

	private String proxyCredentials;

	private String serverCredentials;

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
		http = HttpServer.create();
		// a port of four digits, as the proxy dialog takes it
		for (int port = 8000; http.getAddress() == null; port++)
		{
			try
			{
				http.bind(new InetSocketAddress("127.0.0.1", port), 0);
			}
			catch (BindException e)
			{
				// taken, try the next one
			}
		}
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			// asked for as a proxy: the request names the whole URL
			boolean asProxy = exchange.getRequestURI().isAbsolute();
			(asProxy ? proxied : requests).add(path);
			Path file = server.resolve(path);
			if (asProxy && proxyCredentials != null
					&& !proxyCredentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization")))
			{
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				exchange.sendResponseHeaders(407, -1);
			}
			else if (serverCredentials != null && !serverCredentials.equals(exchange.getRequestHeaders().getFirst("Authorization")))
			{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"server\"");
				exchange.sendResponseHeaders(401, -1);
			}
			else if (Files.isRegularFile(file))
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
		return "http://127.0.0.1:" + port() + "/";
	}

	public int port()
	{
		return http.getAddress().getPort();
	}

	/**
	 * As a proxy, this server asks for Basic credentials and takes only these.
	 */
	public void requireProxyCredentials(String user, String password)
	{
		proxyCredentials = basic(user, password);
	}

	/**
	 * As the download server, this server asks for Basic credentials and takes only these.
	 */
	public void requireServerCredentials(String user, String password)
	{
		serverCredentials = basic(user, password);
	}

	private static String basic(String user, String password)
	{
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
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

	/**
	 * @return whether the application's last frame is a splash, undecorated, showing the progress
	 */
	public boolean splashShowsProgress()
	{
		JFrame frame = frame();
		return frame.isUndecorated() && Dialogs.components(frame).stream().anyMatch(component -> component instanceof ProgressView);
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
		proxied.clear();
		Updater.main(args);
		Utils.unlock(appFolder().resolve("STARTLOCK").toFile());
		return System.getProperty("sample.started");
	}

	/**
	 * Starts the client in a process of its own, as a user does, with the settings of this JVM,
	 * the given ones and the environment.
	 *
	 * @param answers the dialogs' answers for ClientProcess
	 * @return what the process printed
	 */
	public String run(Map<String, String> environment, String answers, String... args) throws Exception
	{
		Process process = launch(environment, answers, args);
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}

	/**
	 * Starts the client as run does, without waiting for it.
	 */
	public Process launch(Map<String, String> environment, String answers, String... args) throws IOException
	{
		requests.clear();
		proxied.clear();
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Danswers=" + answers, "-Dapplication.folderName=" + appName));
		for (String key : List.of("gc.folder", "download.server.url", "update.filename", "manufacturer.name", "installer.version", "user.home",
				"program"))
		{
			if (System.getProperty(key) != null)
			{
				command.add("-D" + key + "=" + System.getProperty(key));
			}
		}
		if (launcher != null)
		{
			command.add(launcher);
		}
		command.add(ClientProcess.class.getName());
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(environment);
		return builder.start();
	}

	@Override
	public void close()
	{
		http.stop(0);
	}
}
