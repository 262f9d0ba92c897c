package de.drariren.updater.boreum;

import de.drariren.updater.Step;
import de.drariren.updater.client.Updater;
import de.drariren.updater.client.UpdaterController;
import de.drariren.updater.client.gui.DefaultGUIUpdateController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * Specialized {@link UpdaterController} for the Boreum Project.
 *
 */
public class BoreumController extends DefaultGUIUpdateController implements UpdaterController
{

	/*
	 * default values
	 */
	static
	{
		// Defaults are set only when absent, so values given with -D on the command line win.
		if (System.getProperty("update.filename") == null)
		{
			System.setProperty("update.filename", "DrarirenBoreum.xml");
		}
		if (System.getProperty("manufacturer.name") == null)
		{
			System.setProperty("manufacturer.name", "Drariren KG");
		}
		if (System.getProperty("boreum.ie") == null)
		{
			System.setProperty("boreum.ie", "false");
		}
	}

	private final JLabel progressControllerLabel = new JLabel(Step.READ.getLabel());

	private BoreumStarter starter;

	private boolean unzipDocs = true;

	/**
	 * Constructs a new controller with a running {@link Updater} instance.
	 * 
	 * @param u the {@link Updater} instance
	 */
	public BoreumController(Updater u)
	{
		// Same lock file in the temp folder as BoreumStarter.lockfile, so controller and starter
		// share one lock.
		super(u, new File(new File(System.getProperty("java.io.tmpdir")), BoreumStarter.LOCK_FILE));
		starter = new BoreumStarter(updater.getLocalAppFolder().toFile());
	}

	/**
	 * Set the current progress at downloading or patching.
	 * 
	 * @param step the {@link Step} of what we want to know the progress
	 * @param current the current value
	 * @param count the maximum value
	 */
	@Override
	public void progress(Step step, long current, long count)
	{
		// own
		super.progress(step, current, count);

		// progress controller
		if (step == Step.LOAD)
		{
			// Multiplies before dividing so that integer division still gives a percentage, e.g.
			// 512 of 2048 gives "25 %".
			progressControllerLabel.setText(step.getLabel() + " " + current * 100 / count + " %");
		}
		else
		{
			progressControllerLabel.setText(step.getLabel() + " (" + current + " / " + count + ")");
		}
	}

	/**
	 * Shows the frame if not already visible.
	 * 
	 * @param appName the title of the frame
	 */
	protected void showFrame(String appName)
	{
		// The frame is built once. Later calls keep the existing frame and ignore appName.
		if (frame != null)
		{
			return;
		}

		frame = new JFrame(appName);
		frame.setUndecorated(true);

		Toolkit tk = Toolkit.getDefaultToolkit();
		List<Image> icons = new ArrayList<>();
		icons.add(tk.createImage(getImageResource("boreum_16.png")));
		icons.add(tk.createImage(getImageResource("boreum_32.png")));
		icons.add(tk.createImage(getImageResource("boreum_64.png")));
		icons.add(tk.createImage(getImageResource("boreum_128.png")));
		frame.setIconImages(icons);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		JComponent contentPane = (JComponent)frame.getContentPane();
		contentPane.setBackground(new Color(231, 237, 246));
		contentPane.setLayout(new BorderLayout());

		// convert to a multiresolution icon
		List<Image> splashScreens = new ArrayList<>();
		// Loads nine splash images, splashscreen_100.gif through splashscreen_300.gif, in steps of
		// 25.
		for (int i = 100; i <= 300; i = i + 25)
		{
			String imageName = "splashscreen_xxx.gif".replace("xxx", String.valueOf(i));
			splashScreens.add(new ImageIcon(getImageResource(imageName)).getImage());
		}
		// BaseMultiResolutionImage lets Swing pick the variant that matches the display scale. The
		// first image in the array serves as the base size.
		JLabel imageLabel = new JLabel(new ImageIcon(new BaseMultiResolutionImage(splashScreens.toArray(new Image[0]))));
		imageLabel.setOpaque(false);

		progressControllerLabel.setOpaque(false);

		contentPane.add(imageLabel, BorderLayout.CENTER);
		contentPane.add(progressControllerLabel, BorderLayout.SOUTH);

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
		frame.setVisible(true);
	}

	/**
	 * What to do next.
	 * 
	 * @param step the {@link Step} of what to do next
	 */
	@Override
	public void will(Step step)
	{
		// own
		super.will(step);

		// progress controller
		progressControllerLabel.setText(step.getLabel());
	}

	/**
	 * Is called if the updater finished his work.
	 * Extracts the documentation if needed and installs the configuration file.
	 */
	@Override
	public void finished()
	{
		// Documentation and config are handled before the parent's finish step runs.
		starter.finished(unzipDocs);
		super.finished();
	}

	public boolean storeArgumentsForAlreadyStartedApp(String[] args)
	{
		// True means a new instance should start. False means the arguments were queued for the
		// running one.
		return starter.storeArguments(args);
	}

	/**
	 * Resolves an image from the images folder next to this class.
	 * 
	 * @param imageName the name of the image file
	 * @return the {@link URL} of the image
	 */
	private URL getImageResource(String imageName)
	{
		// For this class the path becomes "/de/drariren/updater/boreum/images/". The leading
		// slash makes getResource resolve from the classpath root, not relative to the package.
		String path = "/" + BoreumController.class.getName().replace('.', '/');
		path = path.substring(0, path.lastIndexOf("/"));
		path = path + "/images/";
		return BoreumController.class.getResource(path + imageName);
	}

	/**
	 * Stores the parameters in the preferences and returns them unchanged.
	 * 
	 * @param args the parameters
	 * @return the given parameters
	 */
	public String[] processParameters(String[] args)
	{
		return BoreumStarter.processParameters(args);

	}

	/**
	 * @return always {@code true}
	 */
	public boolean resetProxySelector()
	{
		return true;
	}

	/**
	 * Remembers whether the documentation has to be extracted after the check.
	 */
	public boolean mustCheck()
	{
		// This updater always checks the server, so finished() always extracts the documentation.
		unzipDocs = true;
		return unzipDocs;
	}

}
