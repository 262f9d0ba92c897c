/*
 * Builds and shows the updater's splash window: an undecorated, fixed-size frame with window
 * icons, a multi-resolution splash image, and the superclass's progress view laid over the bottom
 * of that image. The frame and progressController fields come from DefaultGUIUpdateController, and
 * showFrame builds the window only once. All images are loaded from an images folder beside this
 * class's package.
 */
package de.drariren.updater.best;

import de.drariren.updater.client.Updater;
import de.drariren.updater.client.UpdaterController;
import de.drariren.updater.client.gui.ButtonBorder;
import de.drariren.updater.client.gui.DefaultGUIUpdateController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class BestProject extends DefaultGUIUpdateController implements UpdaterController
{

	public BestProject(Updater updater)
	{
		super(updater);
	}

	@Override
	protected void showFrame(String appName)
	{
		// Returning early keeps repeated calls from opening a second window.
		if (frame != null)
		{
			return;
		}

		frame = new JFrame(appName);
		frame.setUndecorated(true);

		//Set Frame-Icons
		Toolkit tk = Toolkit.getDefaultToolkit();
		List<Image> icons = new ArrayList<>();
		icons.add(tk.createImage(getImageResource("best_016.png")));
		icons.add(tk.createImage(getImageResource("best_032.png")));
		icons.add(tk.createImage(getImageResource("best_064.png")));
		icons.add(tk.createImage(getImageResource("best_128.png")));
		icons.add(tk.createImage(getImageResource("best_256.png")));
		frame.setIconImages(icons);

		// The close button has no effect, so the splash stays open until the code itself hides it.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		JComponent contentPane = (JComponent)frame.getContentPane();
		contentPane.setLayout(new BorderLayout());

		// Umwandeln der verschiedenen Auflösungen des Splash-Screens zu einem hochauflösenden Scalable Icon
		List<Image> splashScreens = new ArrayList<>();

		// The loop yields nine sizes, 100, 125, up to 300; for example, i = 150 loads
		// best_splash_150.gif.
		for (int i = 100; i <= 300; i += 25)
		{
			String imageName = "best_splash_xxx.gif".replace("xxx", String.valueOf(i));
			splashScreens.add(new ImageIcon(getImageResource(imageName)).getImage());
		} // end for

		// Swing picks the variant that best fits the display scale, and the first image (size 100)
		// sets the base size.
		ImageIcon scaledSplashIcon = new ImageIcon(new BaseMultiResolutionImage(splashScreens.toArray(new Image [0])));

		JLabel imageLabel = new JLabel(scaledSplashIcon);
		contentPane.add(imageLabel, BorderLayout.CENTER);
		// Giving the label a layout lets the progress view sit on top of the image.
		imageLabel.setLayout(new BorderLayout());

		// Making the view transparent lets the splash image show through behind it.
		Component view = progressController.getView();
		((JComponent)view).setOpaque(false);
		((JComponent)view).setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 0),
				new ButtonBorder()));

		imageLabel.add(view, BorderLayout.SOUTH);

		// Packing first means centring with setLocationRelativeTo(null) uses the final size.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
		frame.setVisible(true);
	}

	private URL getImageResource(String imageName)
	{
		// For this class the path becomes "/de/drariren/updater/best/images/" plus the image
		// name.
		String path = "/" + BestProject.class.getName().replace('.', '/');
		path = path.substring(0, path.lastIndexOf("/"));
		path += "/images/";
		// getResource returns null when the image does not exist.
		return BestProject.class.getResource(path + imageName);
	}

}
