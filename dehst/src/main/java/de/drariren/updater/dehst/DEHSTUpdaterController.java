/*
 * Update controller that drops incoming arguments and shows its progress in a borderless splash
 * window the user cannot close. showFrame builds the frame only once: it sets eight icon sizes,
 * puts splash.png from this class's package as the background, lays the inherited progress view
 * over the bottom of that image, then sizes, centres and shows the window.
 */
package de.drariren.updater.dehst;

import de.drariren.updater.client.Updater;
import de.drariren.updater.client.UpdaterController;
import de.drariren.updater.client.gui.ButtonBorder;
import de.drariren.updater.client.gui.DefaultGUIUpdateController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Update controller for DEHST that shows an undecorated splash frame with the update progress view.
 */
public class DEHSTUpdaterController extends DefaultGUIUpdateController implements UpdaterController
{
	public DEHSTUpdaterController(Updater updater)
	{
		super(updater);
	}

	/**
	 * Reports success without keeping the arguments anywhere.
	 */
	@Override
	public boolean storeArgumentsForAlreadyStartedApp(String[] args)
	{
		return true;
	}

	@Override
	public String[] processParameters(String[] args)
	{
		// Every call returns an empty array, whatever args holds.
		return new String[0];
	}

	@Override
	protected void showFrame(String appName)
	{
		// A frame that already exists is kept, so repeated calls neither rebuild nor re-show it.
		if (frame != null)
			return;

		frame = new JFrame(appName);
		frame.setUndecorated(true);

		Toolkit tk = Toolkit.getDefaultToolkit();
		List<Image> icons = new ArrayList<>();
		// Icons are resolved against DefaultGUIUpdateController's class, with getIconPackage() as
		// the path prefix, in sizes from 16 to 256 so the platform can pick the one that fits.
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.016.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.024.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.032.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.048.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.064.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.096.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.128.png")));
		icons.add(tk.createImage(DefaultGUIUpdateController.class.getResource(getIconPackage() + "bosKG_logo.256.png")));
		frame.setIconImages(icons);
		// Together with the missing decorations, this leaves no window control that closes the
		// splash.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JComponent contentPane = (JComponent) frame.getContentPane();
		contentPane.setLayout(new BorderLayout());

		// splash.png lies in this class's package
		String path = "/" + DEHSTUpdaterController.class.getName().replace('.', '/');
		// Cuts after the last slash to keep the package path, e.g.
		// "/de/drariren/updater/dehst/DEHSTUpdaterController" becomes
		// "/de/drariren/updater/dehst/".
		path = path.substring(0, path.lastIndexOf("/") + 1);
		JLabel backgroundImage = new JLabel(new ImageIcon(DEHSTUpdaterController.class.getResource(path + "splash.png")));
		contentPane.add(backgroundImage, BorderLayout.CENTER);

		// The label needs its own layout so the progress view can be added on top of the image.
		backgroundImage.setLayout(new BorderLayout());
		Component view = progressController.getView();
		((JComponent) view).setOpaque(false);
		((JComponent) view).setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 0), new ButtonBorder()));
		backgroundImage.add(view, BorderLayout.SOUTH);

		// pack sizes the frame to the image and the view, and a null argument to
		// setLocationRelativeTo centres it on the screen.
		frame.pack();
		frame.setLocationRelativeTo(null);

		frame.setResizable(false);

		frame.setVisible(true);
	}

}
