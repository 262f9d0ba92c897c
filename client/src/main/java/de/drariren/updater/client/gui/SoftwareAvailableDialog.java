/*
 * Modal question dialog offering to load a newer remote version instead of running the local one.
 * The constructor builds the icon, the message with both versions filled in and the two buttons,
 * then shows itself and blocks until the dialog closes. Each way of closing stores an
 * UpdaterController.ShouldUpdateResult, which the caller reads from getResult once the constructor
 * returns. The "no" button, Escape and the window close button give RUN_LOCAL; "yes" gives LOAD.
 */
package de.drariren.updater.client.gui;

import de.drariren.updater.client.UpdaterController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;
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

public class SoftwareAvailableDialog
		extends JDialog {

  private static final long serialVersionUID = 1L;

	private static final ResourceBundle res = ResourceBundle.getBundle(SoftwareAvailableDialog.class.getName());

	private JButton no;

	private JButton yes;

	private UpdaterController.ShouldUpdateResult result;

	private final String messageKey;

	private final String appName;

	private final String remoteVersion;

	private final String localVersion;

	public SoftwareAvailableDialog(JFrame parent, String applicationName, String localVersion, String remoteVersion) {
		super(parent, true);
		this.appName = applicationName;
		// Set before the prepare methods run, since they build their resource keys from it.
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
		// prepareFrame has made "no" the default button. The queued task switches the default to
		// "yes" when the event queue next runs, which happens inside the modal loop started by
		// setVisible.
		this.no.requestFocus();
		SwingUtilities.invokeLater(() -> getRootPane().setDefaultButton(this.yes));
		// Returns only after closeDialog hides the dialog, so construction ends with the result
		// already set.
		setVisible(true);
	}

	private JComponent prepareIconView() {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
		p.setOpaque(false);
		JLabel icon = new JLabel();
		icon.setIcon(UIManager.getIcon("OptionPane.questionIcon"));
		p.add(icon);

		return p;
	}

	private JComponent prepareOperationsView() {
		JPanel operations = new JPanel(new BorderLayout());
		operations.setOpaque(false);

		JPanel standards = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
		standards.setOpaque(false);

		this.no = new JButton(res.getString(messageKey + ".button.no"));
		this.no.setDefaultCapable(false);
		this.no.setOpaque(false);
		this.no.addActionListener(e -> closeDialog(UpdaterController.ShouldUpdateResult.RUN_LOCAL));
		standards.add(this.no);

		this.yes = new JButton(res.getString(messageKey + ".button.yes"));
		this.yes.setDefaultCapable(true);
		this.yes.setOpaque(false);
		this.yes.addActionListener(e -> closeDialog(UpdaterController.ShouldUpdateResult.LOAD));
		standards.add(this.yes);

		operations.add(standards);

		return operations;
	}

	private JComponent prepareContentView() {
		String message = res.getString(messageKey + ".message");
		// The resource text holds the tokens LOCAL_VERSION and REMOTE_VERSION. Objects.toString
		// turns a null version into "null" instead of throwing.
		message = message.replace("LOCAL_VERSION", Objects.toString(localVersion));
		message = message.replace("REMOTE_VERSION", Objects.toString(remoteVersion));
		return new JLabel(message);
	}

	private void prepareFrame() {
		setIconImages(((Window) getParent()).getIconImages());
		setTitle(appName);

		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		getRootPane().registerKeyboardAction(e -> closeDialog(UpdaterController.ShouldUpdateResult.RUN_LOCAL),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				closeDialog(UpdaterController.ShouldUpdateResult.RUN_LOCAL);
			}

		});

		pack();
		// Locks the size computed by pack.
		setResizable(false);
		setLocationRelativeTo(getParent());
		getRootPane().setDefaultButton(this.no);
	}

	/**
	 * result is null until this runs; each closing path passes its own value here.
	 */
	protected void closeDialog(UpdaterController.ShouldUpdateResult newResult) {
		this.result = newResult;
		setVisible(false);
		dispose();
	}

	public UpdaterController.ShouldUpdateResult getResult() {
		return this.result;
	}

}
