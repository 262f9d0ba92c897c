/*
 * Opens the updater's window as a borderless splash: a multi-resolution splash image fills the
 * frame, and the inherited progress view is laid over its bottom edge. The frame is stored in the
 * inherited frame field and built only on the first call to showFrame. All images are loaded from
 * an images folder beside this class's package on the classpath.
 */
package de.drariren.updater.ebo;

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
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Controls the updater with its own splash screen and icons.
 *
 * @see Updater
 * @see UpdaterController
 */
public class EboProject extends DefaultGUIUpdateController implements UpdaterController {

    public EboProject(Updater updater) {
        super(updater);
    }

    /**
     * Show the mainframe of the updater
     */
    @Override
    protected void showFrame(String appName) {
        // Mainframe is open skip opening it again
        if (frame != null) {
            // A second call returns here, leaving the existing frame as it is without re-showing
            // it.
            return;
        }

        frame = new JFrame(appName);
        frame.setUndecorated(true);

        Toolkit tk = Toolkit.getDefaultToolkit();

        List<Image> icons = new ArrayList<>();
        // Five icon sizes are given so the platform can pick the one that fits each place it shows
        // an icon.
        icons.add(tk.createImage(getImageResource("vibilia_016.png")));
        icons.add(tk.createImage(getImageResource("vibilia_032.png")));
        icons.add(tk.createImage(getImageResource("vibilia_064.png")));
        icons.add(tk.createImage(getImageResource("vibilia_128.png")));
        icons.add(tk.createImage(getImageResource("vibilia_256.png")));
        frame.setIconImages(icons);

        // Clicking close does nothing by itself, so the window stays open until code closes it.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JComponent contentPane = (JComponent) frame.getContentPane();
        contentPane.setLayout(new BorderLayout());

        // Create splash screens.
        List<Image> splashScreens = new ArrayList<>();
        // Yields nine names from 100 to 300 in steps of 25; for example, i = 125 gives
        // "ebo_splash_125.gif".
        for (int i = 100; i <= 300; i += 25) {
            String imageName = "ebo_splash_xxx.gif".replace("xxx", String.valueOf(i));
            splashScreens.add(new ImageIcon(getImageResource(imageName)).getImage());
        }
        // The first image (the 100 variant) is the base image, which sets the logical size; the
        // others are picked for higher display scales.
        ImageIcon scaledSplashIcon = new ImageIcon(new BaseMultiResolutionImage(splashScreens.toArray(new Image[0])));

        JLabel imageLabel = new JLabel(scaledSplashIcon);
        contentPane.add(imageLabel, BorderLayout.CENTER);
        // A layout on the label lets the progress view sit on top of the image.
        imageLabel.setLayout(new BorderLayout());

        Component view = progressController.getView();
        ( (JComponent) view).setOpaque(false);
        ( (JComponent) view).setBorder(
                new CompoundBorder(
                new EmptyBorder(0, 0, 0, 0),
                new ButtonBorder()));
        imageLabel.add(view, BorderLayout.SOUTH);

        // Packing comes before centering because centering uses the packed size, which is the base
        // splash size.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setResizable(false);
        frame.setVisible(true);
    }

    private URL getImageResource(String imageName) {
        // Builds the class's package as an absolute resource path, e.g.
        // "/de/drariren/updater/ebo/images/".
        String path = "/" + EboProject.class.getName().replace('.', '/');
        path = path.substring(0, path.lastIndexOf("/"));
        path += "/images/";

        // Returns null when no resource has this name.
        return EboProject.class.getResource(path + imageName);
    }
}
