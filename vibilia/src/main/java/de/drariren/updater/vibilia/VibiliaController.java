/*
 * Shows the updater's progress in a borderless, fixed-size splash window, with the inherited
 * progress view laid over the bottom edge of a HiDPI-aware splash image. showFrame builds the
 * window once and returns early while a frame exists, and it loads every image from an images
 * folder next to this class on the classpath. The lock methods keep no state.
 */
package de.drariren.updater.vibilia;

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

public class VibiliaController extends DefaultGUIUpdateController implements UpdaterController
{

	public VibiliaController(Updater pUpdater)
	{
		super(pUpdater, null);
	}

	@Override
	protected void showFrame(String pApplication)
	{
		// Repeated calls must not open a second window.
		if (frame != null)
		{
			return;
		}

		frame = new JFrame(pApplication);
		frame.setUndecorated(true);
		Toolkit tk = Toolkit.getDefaultToolkit();
		List<Image> icons = new ArrayList<>();
		icons.add(tk.createImage(getImageResource("vibilia_016.png")));
		icons.add(tk.createImage(getImageResource("vibilia_032.png")));
		icons.add(tk.createImage(getImageResource("vibilia_064.png")));
		icons.add(tk.createImage(getImageResource("vibilia_128.png")));
		icons.add(tk.createImage(getImageResource("vibilia_256.png")));
		frame.setIconImages(icons);
		// Without decorations there is no close button, and this also makes other close requests
		// do nothing.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		JComponent contentPane = (JComponent) frame.getContentPane();

		contentPane.setLayout(new BorderLayout());

		// one splash image per scale factor (100% .. 300%) for HiDPI rendering
		List<Image> splashScreens = new ArrayList<>();
		// The loop runs 100, 125, …, 300, so it loads nine files; for example, i = 125 loads
		// "vibilia_splash_125.gif".
		for (int i = 100; i <= 300; i = i + 25)
		{
			String imageName = "vibilia_splash_xxx.gif".replace("xxx", String.valueOf(i));
			splashScreens.add(new ImageIcon(getImageResource(imageName)).getImage());
		}

		// The first image (100%) is the base variant and sets the logical size, and painting picks
		// the variant that best fits the screen scale.
		ImageIcon scaledSplashIcon = new ImageIcon(new BaseMultiResolutionImage(splashScreens.toArray(new Image[0])));

		JLabel imageLabel = new JLabel(scaledSplashIcon);

		contentPane.add(imageLabel, BorderLayout.CENTER);

		imageLabel.setLayout(new BorderLayout());

		// Turning off opacity lets the splash image show through behind the progress view.
		Component view = progressController.getView();
		((JComponent) view).setOpaque(false);
		((JComponent) view).setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 0), new ButtonBorder()));

		imageLabel.add(view, BorderLayout.SOUTH);

		// Packing sizes the window to the label's preferred size, which comes from the base splash
		// image.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
		frame.setVisible(true);
	}

	private URL getImageResource(String pName)
	{
		// For this class, the path becomes "/de/drariren/updater/vibilia/images/" plus the file
		// name, resolved from the classpath root.
		String path = "/" + VibiliaController.class.getName().replace('.', '/');
		path = path.substring(0, path.lastIndexOf("/"));
		path = path + "/images/";
		return VibiliaController.class.getResource(path + pName);
	}

    @Override
    public boolean isLocked() {
        // Locking is never reported, because lock and unlock change nothing.
        return false;
    }

    @Override
    public void lock() {}

    @Override
    public void unlock() {}
}
