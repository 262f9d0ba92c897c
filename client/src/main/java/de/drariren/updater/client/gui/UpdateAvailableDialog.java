/*
 * Asks the user in a modal dialog whether to load the newer remote version or keep running the
 * local one, and stores the choice as a ShouldUpdateResult. The constructor assembles the question
 * icon, the version message and the two buttons, then blocks in setVisible(true) until closeDialog
 * hides the window. So getResult holds a choice only after construction completes. "Yes" gives
 * LOAD; "no", Escape and closing the window give RUN_LOCAL.
 */
package de.drariren.updater.client.gui;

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
 * A Dialog that asks whether an update should be downloaded and installed.
 */
public class UpdateAvailableDialog extends JDialog
{

  private static final long serialVersionUID = 1L;

  private static final ResourceBundle res = ResourceBundle.getBundle(UpdateAvailableDialog.class.getName());

  private final String remoteVersion;

  private final String localVersion;

  private JButton no, yes;

  /**
   * Stays null until one of the close paths calls closeDialog.
   */
  private UpdaterController.ShouldUpdateResult result;

  /**
   * Joined with ".message", ".button.no" or ".button.yes" to form the bundle keys.
   */
  private final String messageKey;

  private final String appName;

  public UpdateAvailableDialog(final JFrame parent, final String appName, final String remoteVersion, final String localVersion)
  {
    super(parent, true);

    this.appName = appName;
    this.messageKey = "update.available";
    this.localVersion = localVersion;
    this.remoteVersion = remoteVersion;

    JComponent content = (JComponent) getContentPane();
    content.setBorder(new ProgressView.ButtonBorder());
    content.setLayout(new BorderLayout());
    content.add(prepareIconView(), BorderLayout.WEST);
    content.add(prepareContentView(), BorderLayout.CENTER);
    content.add(prepareOperationsView(), BorderLayout.SOUTH);

    prepareFrame();
    no.requestFocus();
    // Runs after the current event finishes, so it overrides the default button "no" set in
    // prepareFrame with "yes" while the modal dialog is already showing.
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
    no.addActionListener(e -> closeDialog(UpdaterController.ShouldUpdateResult.RUN_LOCAL));
    standards.add(no);
    yes = new JButton(res.getString(messageKey + ".button.yes"));
    yes.setDefaultCapable(true);
    yes.setOpaque(false);
    yes.addActionListener(e -> closeDialog(UpdaterController.ShouldUpdateResult.LOAD));
    standards.add(yes);
    operations.add(standards);
    return operations;
  }

  private JComponent prepareContentView()
  {
    // Both versions must be non-null, since String.replace rejects a null replacement. E.g. a
    // message "LOCAL_VERSION -> REMOTE_VERSION" with local "2.0" and remote "2.1" becomes "2.0 ->
    // 2.1".
    String s = res.getString(messageKey + ".message");
    s = s.replace("LOCAL_VERSION", localVersion);
    s = s.replace("REMOTE_VERSION", remoteVersion);
    return new JLabel(s);
  }

  private void prepareFrame()
  {
    setIconImages(((Window) getParent()).getIconImages());
    setTitle(appName);

    // The close box is routed through windowClosing so it yields RUN_LOCAL like the no button.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // Escape counts as declining the update wherever the focus is inside this window.
    getRootPane().registerKeyboardAction(e -> closeDialog(UpdaterController.ShouldUpdateResult.RUN_LOCAL),
                                         KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                                         JComponent.WHEN_IN_FOCUSED_WINDOW);
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        closeDialog(UpdaterController.ShouldUpdateResult.RUN_LOCAL);
      }
    });
    // The size is fixed by pack; after that, resizing is disabled and the dialog is centered on
    // its parent.
    pack();
    setResizable(false);
    setLocationRelativeTo(getParent());
    getRootPane().setDefaultButton(no);
  }

  protected void closeDialog(UpdaterController.ShouldUpdateResult newResult)
  {
    // Stored before setVisible(false), which releases the constructor's blocking call.
    result = newResult;
    setVisible(false);
    dispose();
  }

  public UpdaterController.ShouldUpdateResult getResult()
  {
    return result;
  }

}
