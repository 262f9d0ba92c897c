/*
 * Asks in a modal dialog whether to reinstall, showing the local and remote installation versions
 * and the remote message, and returns REINSTALL or NOT_YET through getResult. The constructor
 * builds the icon, the HTML content and the buttons, then blocks in setVisible(true) until
 * closeDialog stores the choice. In mandatory mode the no button and the question text are left
 * out and an information icon replaces the question icon, so every way out yields REINSTALL.
 */
package de.drariren.updater.client.gui;

import de.drariren.updater.InstallationType;
import de.drariren.updater.client.UpdaterController;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

public class InstallerUpdateDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private static final ResourceBundle resources = ResourceBundle
			.getBundle(InstallerUpdateDialog.class.getName());

	/**
	 * Null in mandatory mode, because prepareOperationsView creates it only for optional updates.
	 */
	private JButton no;

	private JButton yes;

	/**
	 * Stays null until closeDialog runs.
	 */
	private UpdaterController.ShouldReInstallResult result;

	private final String appName;

	private final boolean mandatory;

	/**
	 * Only the versions of both sides and the remote message are read, and only for the text.
	 */
	private final transient InstallationType local;

	private final transient InstallationType remote;

	public InstallerUpdateDialog(JFrame parent,
								 String appName,
								 InstallationType local,
								 InstallationType remote,
								 boolean mandatory)
	{
		super(parent, true);

		this.appName = appName;
		this.local = local;
		this.remote = remote;
		this.mandatory = mandatory;

		JComponent content = (JComponent)getContentPane();
		content.setBorder(new ProgressView.ButtonBorder());
		content.setLayout(new BorderLayout());

		content.add(prepareIconView(), BorderLayout.WEST);
		content.add(prepareContentView(), BorderLayout.CENTER);
		content.add(prepareOperationsView(), BorderLayout.SOUTH);

		prepareFrame();

		// In mandatory mode no is null, so focus goes to yes.
		if (mandatory)
		{
			yes.requestFocus();
		}
		else
		{
			no.requestFocus();
		}

		// This is queued, so it runs after prepareFrame, whose setDefaultButton(no) passes null in
		// mandatory mode. Once the modal dialog is pumping events, yes becomes the default button
		// in both modes.
		SwingUtilities.invokeLater(() -> getRootPane().setDefaultButton(yes));

		setVisible(true);
	}

	private JComponent prepareIconView()
	{
		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
		p.setOpaque(false);

		JLabel icon = new JLabel();
		icon.setIcon(UIManager.getIcon(mandatory ? "OptionPane.informationIcon"
				: "OptionPane.questionIcon"));
		p.add(icon);

		return p;
	}

	private JComponent prepareOperationsView()
	{
		JPanel operations = new JPanel(new BorderLayout());
		operations.setOpaque(false);

		JPanel standards = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
		standards.setOpaque(false);

		if (!mandatory)
		{
			no = new JButton(resources.getString("installer.available.button.no"));
			no.setDefaultCapable(false);
			no.setOpaque(false);
			no.addActionListener((ev) -> closeDialog(UpdaterController.ShouldReInstallResult.NOT_YET));
			standards.add(no);
		}

		yes = new JButton(resources.getString("installer.available.button.yes"));
		yes.setDefaultCapable(true);
		yes.setOpaque(false);
		yes.addActionListener((ev) -> closeDialog(UpdaterController.ShouldReInstallResult.REINSTALL));
		standards.add(yes);

		operations.add(standards);

		return operations;
	}

	private JComponent prepareContentView()
	{
		// The message uses the placeholders LOCAL_VERSION, REMOTE_VERSION, INFO_TEXT and
		// MANDATORY_TEXT. A null version or message shows nothing in its place.
		String htmlText = resources.getString("installer.available.message");
		htmlText = htmlText.replace("LOCAL_VERSION", Objects.toString(local.getVersion(), ""));
		htmlText = htmlText.replace("REMOTE_VERSION", Objects.toString(remote.getVersion(), ""));
		String message = remote.getMessage();
		// The remote message goes into the HTML unescaped, so any markup in it is rendered, and it
		// is wrapped in its own paragraph.
		htmlText = htmlText.replace("INFO_TEXT", message == null ? "" : "<p>" + message + "</p>");

		// The question line is added only for optional updates, after a line break.
		String mandatoryText = mandatory ? ""
				: "<br/>" + resources.getString("installer.available.question");
		htmlText = htmlText.replace("MANDATORY_TEXT", mandatoryText);

		return getHtmlViewer(htmlText);
	}

	/**
	 * Get non-editable HTML viewer initialized with a static String
	 */
	private static JEditorPane getHtmlViewer(String htmlText)
	{
		JEditorPane pane = new JEditorPane("text/html", htmlText);
		pane.setEditable(false);
		pane.setOpaque(false);

		// Hovering over a link shows its target as a tooltip. Clicking opens it in the system
		// browser when the desktop supports browsing, and failures to open it are ignored.
		pane.addHyperlinkListener((hyperlinkEvent) ->
		{
			if (hyperlinkEvent.getEventType().equals(HyperlinkEvent.EventType.ENTERED))
			{
				pane.setToolTipText(hyperlinkEvent.getDescription());
			}
			else if (hyperlinkEvent.getEventType().equals(HyperlinkEvent.EventType.EXITED))
			{
				pane.setToolTipText(null);
			}
			else if (hyperlinkEvent.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
			{
				if (Desktop.isDesktopSupported() && Desktop.getDesktop()
						.isSupported(Desktop.Action.BROWSE))
				{
					try
					{
						Desktop.getDesktop().browse(hyperlinkEvent.getURL().toURI());
					}
					catch (IOException | URISyntaxException e)
					{
						// Intentionally empty
					}
				}
			}
		});

		return pane;
	}

	private void prepareFrame()
	{
		setIconImages(((Window)getParent()).getIconImages());
		setTitle(appName);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// Escape and closing the window both report REINSTALL, the same result as the yes button.
		getRootPane().registerKeyboardAction((e) -> closeDialog(UpdaterController.ShouldReInstallResult.REINSTALL),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				closeDialog(UpdaterController.ShouldReInstallResult.REINSTALL);
			}
		});

		pack();
		setResizable(false);
		setLocationRelativeTo(getParent());

		getRootPane().setDefaultButton(no);
	}

	protected void closeDialog(UpdaterController.ShouldReInstallResult r)
	{
		this.result = r;
		setVisible(false);
		dispose();
	}

	/**
	 * Null only if read before closeDialog has run.
	 */
	public UpdaterController.ShouldReInstallResult getResult()
	{
		return result;
	}
}
