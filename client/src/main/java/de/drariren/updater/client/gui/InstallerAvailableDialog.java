/*
 * Shows a modal yes/no question about installing the remote installation over the local one, and
 * records the answer as a ShouldReInstallResult. The constructor builds the icon, message and
 * button areas, sets up the window, then calls setVisible(true), which blocks until closeDialog
 * hides the dialog. The choice can be read from getResult only after the constructor returns. The
 * yes button yields REINSTALL, while the no button, Escape and the window's close box all yield
 * NOT_YET.
 */
package de.drariren.updater.client.gui;

import de.drariren.updater.InstallationType;
import de.drariren.updater.client.UpdaterController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A Dialog that asks whether a new installer should be installed.
 */
public class InstallerAvailableDialog extends JDialog
{

  private static final long serialVersionUID = 1L;

  /**
   * Bundle looked up by this class's fully qualified name; every key is messageKey plus a suffix.
   */
  private static final ResourceBundle res = ResourceBundle.getBundle(InstallerAvailableDialog.class.getName());

  /**
   * Excluded from the dialog's Java serialization; read only while the message and buttons are
   * built.
   */
  private final transient InstallationType remoteInstallation;

  private final transient InstallationType localInstallation;

  private JButton no, yes;

  /**
   * Null until closeDialog runs.
   */
  private UpdaterController.ShouldReInstallResult result;

  /**
   * Prefix for each bundle key used here, e.g. "installer.available.button.no".
   */
  private final String messageKey;

  private final String appName;

  public InstallerAvailableDialog(final JFrame parent, final String appName, final InstallationType remoteInstallation, final InstallationType localInstallation)
  {
    // Modal, so the setVisible(true) at the end of the constructor waits for the user's answer.
    super(parent, true);

    this.appName = appName;
    this.messageKey = "installer.available";
    this.localInstallation = localInstallation;
    this.remoteInstallation = remoteInstallation;

    JComponent content = (JComponent) getContentPane();
    content.setBorder(new ProgressView.ButtonBorder());
    content.setLayout(new BorderLayout());
    content.add(prepareIconView(), BorderLayout.WEST);
    content.add(prepareContentView(), BorderLayout.CENTER);
    content.add(prepareOperationsView(), BorderLayout.SOUTH);

    // Runs after all three areas are added, so pack() sizes the window to them.
    prepareFrame();
    no.requestFocus();
    // prepareFrame made "no" the default button. This queued task replaces it with "yes" once the
    // event queue runs, which it keeps doing while the modal dialog is shown, so Enter then
    // triggers REINSTALL.
    SwingUtilities.invokeLater(() -> getRootPane().setDefaultButton(yes));
    setVisible(true);
  }

  private JComponent prepareIconView()
  {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
    panel.setOpaque(false);
    JLabel icon = new JLabel();
    icon.setIcon(UIManager.getIcon("OptionPane.questionIcon"));
    panel.add(icon);
    return panel;
  }

  private JComponent prepareOperationsView()
  {
    JPanel operations = new JPanel(new BorderLayout());
    operations.setOpaque(false);
    JPanel standards = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
    standards.setOpaque(false);
    no = new JButton(res.getString(messageKey + ".button.no"));
    no.setDefaultCapable(false);
    no.setOpaque(false);
    no.addActionListener(e -> closeDialog(UpdaterController.ShouldReInstallResult.NOT_YET));
    standards.add(no);
    yes = new JButton(res.getString(messageKey + ".button.yes"));
    // The remote URI becomes the tooltip of "yes" only when it is known.
    String uri = remoteInstallation.getURI();
    if (uri != null)
    {
      yes.setToolTipText(uri);
    }
    yes.setDefaultCapable(true);
    yes.setOpaque(false);
    yes.addActionListener(e -> closeDialog(UpdaterController.ShouldReInstallResult.REINSTALL));
    standards.add(yes);
    operations.add(standards);
    return operations;
  }

  private JComponent prepareContentView()
  {
    // Each placeholder is replaced only when its value is non-null; otherwise the placeholder text
    // stays visible. E.g. "LOCAL_VERSION to REMOTE_VERSION" with versions "1.0" and "1.2" becomes
    // "1.0 to 1.2". INFO_TEXT receives the remote message wrapped in a paragraph tag.
    String s = res.getString(messageKey + ".message");
    if (localInstallation.getVersion() != null)
    {
      s = s.replace("LOCAL_VERSION", localInstallation.getVersion());
    }
    if (remoteInstallation.getVersion() != null)
    {
      s = s.replace("REMOTE_VERSION", remoteInstallation.getVersion());
    }
    String message = remoteInstallation.getMessage();
    if (message != null)
    {
      s = s.replace("INFO_TEXT", "<p>" + message + "</p>");
    }
    return new JLabel(s);
  }

  private void prepareFrame()
  {
    // The parent is cast to Window to reuse its icons.
    setIconImages(((Window) getParent()).getIconImages());
    setTitle(appName);

    // Closing is left to the windowClosing listener below, so the close box records NOT_YET like
    // Escape instead of leaving result null.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    getRootPane().registerKeyboardAction(e -> closeDialog(UpdaterController.ShouldReInstallResult.NOT_YET),
                                         KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                                         JComponent.WHEN_IN_FOCUSED_WINDOW);
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        closeDialog(UpdaterController.ShouldReInstallResult.NOT_YET);
      }
    });
    // pack runs before setLocationRelativeTo so that centering uses the final size.
    pack();
    setResizable(false);
    setLocationRelativeTo(getParent());
    getRootPane().setDefaultButton(no);
  }

  protected void closeDialog(UpdaterController.ShouldReInstallResult newResult)
  {
    // Set before hiding, because hiding ends the blocking setVisible(true) in the constructor, and
    // callers then read getResult.
    result = newResult;
    setVisible(false);
    dispose();
  }

  public UpdaterController.ShouldReInstallResult getResult()
  {
    return result;
  }

}
