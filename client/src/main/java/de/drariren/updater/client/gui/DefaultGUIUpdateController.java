/*
 * Drives the updater's callbacks through a small Swing window and modal-style dialogs. started()
 * must run first: it sets the system look and feel, creates the ProgressController and then the
 * frame, and will, did and progress dereference that controller without checks. Error and
 * availability callbacks open dialogs parented to the frame and map their result to the updater's
 * enums or booleans. The cause field is shared: error callbacks set it, choosing to continue
 * clears it, getCause returns it and finished logs it. Locking goes through Utils on a single lock
 * file.
 */
package de.drariren.updater.client.gui;

import de.drariren.updater.InstallationType;
import de.drariren.updater.Logger;
import de.drariren.updater.OSType;
import de.drariren.updater.SoftwareType;
import de.drariren.updater.Step;
import de.drariren.updater.Utils;
import de.drariren.updater.client.ProgressListener;
import de.drariren.updater.client.PropertiesManager;
import de.drariren.updater.client.Updater;
import de.drariren.updater.client.UpdaterController;
import de.drariren.updater.utils.SystemEnvironment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Default implementation of an update controller. Takes care of provision and setup of GUI components.
 */
public class DefaultGUIUpdateController implements UpdaterController, ProgressListener
{

	/**
	 * Null until showFrame builds it, so dialogs opened before started() get a null parent.
	 */
	protected JFrame frame;

	protected ProgressController progressController;

	/**
	 * Last reported error; returned by getCause and logged by finished, but cleared when the user
	 * chooses to continue.
	 */
	protected Throwable cause;

	protected final Updater updater;

	protected final File lockfile;

	public DefaultGUIUpdateController(Updater upd)
	{
		this.updater = upd;
		// The STARTLOCK file inside the local app folder is the one file lock, isLocked and unlock
		// work on.
		this.lockfile = upd.getLocalAppFolder().resolve("STARTLOCK").toFile();
	}

	protected DefaultGUIUpdateController(Updater upd, File lf)
	{
		this.updater = upd;
		this.lockfile = lf;
	}

	@Override
	public void started()
	{
		prepareUIManager();

		// Must be created before showFrame, which adds this controller's view to the frame.
		progressController = new ProgressController(updater.getAppName());
		showFrame(updater.getAppName());

	}

	@Override
	public String getUpdateFilename()
	{
		Logger.debug("");
		return null;
	}

	@Override
	public void will(Step step)
	{
		// Moves the bar to the step's ordinal plus one out of the Step count; LOAD then replaces
		// the label with its own label followed by " ...".
		progressController.step(step);
		if (step == Step.LOAD)
		{
			progressController.showLoad();
		}
	}

	@Override
	public void did(Step step)
	{
		if (step == Step.LOAD)
		{
			progressController.hideLoad();
		}
	}

	@Override
	public void progress(Step step, long current, long count)
	{
		// LOAD progress is shown in readable byte units, CHECK_LOCAL, COPY and VERIFY as plain
		// counts, and progress for any other step is ignored.
		if (step == Step.LOAD)
		{
			progressController.adjustProgressBytes(current, count);
		}
		else if (step == Step.CHECK_LOCAL || step == Step.COPY || step == Step.VERIFY)
		{
			progressController.adjustProgressWhole(current, count);
		}
	}

	@Override
	public void finished()
	{
		// Frame is null when started never ran, so there is nothing to dispose.
		if (frame != null)
		{
			frame.setVisible(false);
			frame.dispose();
		}

		if (cause != null)
		{
			Logger.debug(cause);
		}
	}

	@Override
	public void errored(Throwable t, URI baseUri)
	{
		cause = t;

		// The dialog's result is not read here; only cause keeps the error for getCause and
		// finished.
		new ErrorDialog(frame, cause, firstProxy(baseUri), false);
	}

	/**
	 * @return the first proxy the default selector chooses for the URI, the one the error dialogs
	 *         show; null for none or for a URI without a host, which the selector refuses
	 */
	protected static Proxy firstProxy(URI uri)
	{
		if (uri == null || uri.getHost() == null)
		{
			return null;
		}
		List<Proxy> select = ProxySelector.getDefault().select(uri);
		return select == null || select.isEmpty() ? null : select.get(0);
	}

	@Override
	public NoRemoteProjectResult errorNoRemoteProject(IOException ioe, boolean couldRunLocal, URI uri)
	{
		cause = ioe;
		int result = new ErrorDialog(frame, cause, firstProxy(uri), couldRunLocal).getResult();

		// Result 0 is the only value that leads to running locally; every other value quits.
		if (result == 0)
		{
			// the error is not kept once the user chose to continue
			cause = null;
			return NoRemoteProjectResult.RUN_LOCAL;
		}
		else
		{
			return NoRemoteProjectResult.QUIT;
		}
	}

	@Override
	public boolean errorLoadingRemoteProject(IOException ioe, boolean couldRunLocal, URI uri)
	{
		cause = ioe;
		int result = new ErrorDialog(frame, cause, firstProxy(uri), couldRunLocal).getResult();

		// Same mapping as errorNoRemoteProject: only 0 continues, any other result stops.
		if (result == 0)
		{
			// the error is not kept once the user chose to continue
			cause = null;
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void upToDate()
	{
	}

	@Override
	public ShouldUpdateResult softwareAvailable(SoftwareType local, SoftwareType remote)
	{
		// SoftwareUpdateChecker caches this answer, so the dialog appears at most once per
		// checker.
		SoftwareAvailableDialog dialog = new SoftwareAvailableDialog(frame, updater.getAppName(), local.getVersion(), remote.getVersion());
		return dialog.getResult();
	}

	@Override
	public boolean useSystemNettings()
	{
		return true;
	}

	@Override
	public PasswordAuthentication getUsernameAndPassword(String scheme, Authenticator.RequestorType requestorType, String host, int port, URL url, String prompt)
	{

		if (SystemEnvironment.currentOSType() == OSType.LINUX)
		{
			// on Linux, use the proxy credentials saved in the app properties
			String savedHost = PropertiesManager.getAppInstance().getProperty("proxy.host", null);
			String savedPort = PropertiesManager.getAppInstance().getProperty("proxy.port", null);
			String savedUser = PropertiesManager.getAppInstance().getProperty("proxy.userName", null);
			String savedPassword = PropertiesManager.getAppInstance().getProperty("proxy.password", null);

			// Saved credentials are used only when host and port match exactly and user and
			// password are both non-empty; otherwise the dialog below asks.
			if (host.equals(savedHost) && savedPort != null && port == Integer.parseInt(savedPort) && savedUser != null && !savedUser.isEmpty() && savedPassword != null && !savedPassword.isEmpty())
			{
				return new PasswordAuthentication(savedUser, savedPassword.toCharArray());
			}
		}

		// May run before started(), so the look and feel is set here as well before the dialog is
		// built.
		prepareUIManager();
		NettingsDialog dialog = new NettingsDialog(frame);
		dialog.init(scheme, requestorType, host, port, url, prompt);
		dialog.setVisible(true);

		int result = dialog.getResult();
		// Any result other than OK returns null, so the request gets no credentials.
		if (result != JOptionPane.OK_OPTION)
		{
			return null;
		}
		else
		{
			return new PasswordAuthentication(dialog.getUser(), dialog.getPassword());
		}
	}

	protected void showFrame(String appName)
	{
		// Guard keeps a second call from creating another frame.
		if (frame != null)
		{
			return;
		}

		frame = new JFrame(appName);
		frame.setUndecorated(true);

		Toolkit tk = Toolkit.getDefaultToolkit();
		List<Image> icons = new ArrayList<>();

		// Eight icon sizes are loaded from the images folder that getIconPackage resolves next to
		// this class.
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.016.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.024.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.032.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.048.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.064.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.096.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.128.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.256.png")));

		frame.setIconImages(icons);
		// The close button does nothing; only finished or quit hide and dispose the frame.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		JComponent contentPane = (JComponent)frame.getContentPane();
		contentPane.setLayout(new BorderLayout());

		contentPane.add(progressController.getView(), BorderLayout.CENTER);

		frame.pack();
		// Width is fixed at 300 pixels while pack() decides the height.
		frame.setSize(300, frame.getHeight());
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);

		frame.setVisible(true);
	}

	private static void prepareUIManager()
	{
		if (!UIManager.getLookAndFeel().getName().equals(UIManager.getSystemLookAndFeelClassName()))
		{
			// Any failure is swallowed, so the current look and feel stays.
			try
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Wraps the ProgressView and remembers the current step so byte and count labels can start
	 * with that step's label.
	 */
	protected static class ProgressController
	{

		ProgressView pv;

		Step currentStep;

		public ProgressController(String label)
		{
			pv = new ProgressView(label);
			// The bar spans one unit per Step constant and starts at 0.
			pv.adjust(0, Step.values().length);
		}

		public void hideLoad()
		{
			pv.setDisplay(null);
		}

		public void showLoad()
		{
			pv.setDisplay(Step.LOAD.getLabel() + " ...");
		}

		/**
		 * Needs step() to have run first, since the label is taken from currentStep.
		 */
		public void adjustProgressBytes(long r, long count)
		{
			/*
			 * Format x bytes to be more readable: 1024 bytes = 1 kB
			 */
			String s = currentStep.getLabel() + " ... " + reduceToReadable(r) + " / " + reduceToReadable(count);

			pv.setDisplay(s);
		}

		public void adjustProgressWhole(long r, long count)
		{

			String s = currentStep.getLabel() + " ... " + r + " / " + count;

			pv.setDisplay(s);
		}

		public void step(Step step)
		{
			currentStep = step;
			pv.adjust(step.ordinal() + 1, Step.values().length);
			pv.setDisplay(step.getLabel());
		}

		public Component getView()
		{
			return pv;
		}

	}

	/**
	 * Indexed by how many times the byte count was divided by 1024.
	 */
	private static final String[] MEASUREMENT = {
			"byte(s)",
			"kB",
			"MB",
			"GB",
			"TB"
	};

	public static String reduceToReadable(long byteCount)
	{
		double result = byteCount;
		double stepSize = 1024;
		int stepCount = 0;
		// Divides only while strictly above 1024: 1024 stays "1024.0 byte(s)", 2048 becomes "2.0
		// kB" and 1048576 becomes "1024.0 kB".
		while (result > stepSize && stepCount < MEASUREMENT.length)
		{
			result /= stepSize;
			stepCount++;
		}

		// max is 1024.0 -> 4 digits
		DecimalFormat df = new DecimalFormat("0.0");
		String measure = MEASUREMENT[stepCount];
		return df.format(result) + " " + measure;
	}

	@Override
	public Throwable getCause()
	{
		return cause;
	}

	@Override
	public ProgressListener getProgressListener()
	{
		return this;
	}

	@Override
	public void lock()
	{
		Logger.info("Lock file: " + lockfile.getAbsolutePath());

		try
		{
			Utils.lock(lockfile);
		}
		catch (IOException e)
		{
			Logger.error("", e);
		}
	}

	@Override
	public boolean isLocked()
	{
		Logger.info("Lock file: " + lockfile.getAbsolutePath());
		return Utils.isLocked(lockfile);
	}

	@Override
	public void unlock()
	{
		Logger.info("Lock file: " + lockfile.getAbsolutePath());
		Utils.unlock(lockfile);
	}

	@Override
	public boolean storeArgumentsForAlreadyStartedApp(String[] args)
	{
		// Always false; arguments are never handed to an already running app.
		return false;
	}

	@Override
	public String[] processParameters(String[] args)
	{
		// Parameters pass through unchanged.
		return args;
	}

	@Override
	public ShouldReInstallResult installerAvailable(InstallationType local, InstallationType remote)
	{
		// False marks the installer update as optional; installerMandatory passes true.
		InstallerUpdateDialog dialog = new InstallerUpdateDialog(frame, updater.getAppName(), local, remote, false);
		return dialog.getResult();
	}

	@Override
	public ShouldReInstallResult installerMandatory(InstallationType local, InstallationType remote)
	{
		InstallerUpdateDialog dialog = new InstallerUpdateDialog(frame, updater.getAppName(), local, remote, true);
		return dialog.getResult();
	}

	public static String getIconPackage()
	{
		// Turns the class name into a resource path, then drops the class's simple name.
		String path = "/" + DefaultGUIUpdateController.class.getName().replace('.', '/');
		// Yields "/de/drariren/updater/client/gui/images/" for this class.
		path = path.substring(0, path.lastIndexOf("/"));
		path = path + "/images/";
		return path;
	}

	@Override
	public void quit()
	{
		if (frame != null)
		{
			// Closes the frame after 2000 ms on the timer's thread; cancelling the timer inside
			// the task ends that thread once the frame is disposed.
			Timer t = new Timer();
			t.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					frame.setVisible(false);
					frame.dispose();
					t.cancel();
				}
			}, 2000);
		}
	}

	@Override
	public boolean resetProxySelector()
	{
		// Always false, so the proxy selector is never reset by this controller.
		return false;
	}

}
