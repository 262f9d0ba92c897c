/*
 * Shows a modal error dialog for a failure and reports the user's choice through getResult: 0 to
 * continue offline and 2 to quit. The constructor builds the views and then blocks in
 * setVisible(true) until closeDialog records a result and disposes the window, so callers read
 * getResult right after construction. A checkbox lets the user hide the dialog: closeDialog stores
 * today's date, Base64-encoded, under the hidedialogdate property, and runningOffline reads it
 * back so that for 30 days the constructor returns 0 at once without showing anything. IO failures
 * other than a missing file also get network and proxy hints and a button that opens the network
 * settings for the current OS.
 */
package de.drariren.updater.client.gui;

import de.drariren.updater.Logger;
import de.drariren.updater.OSType;
import de.drariren.updater.client.PropertiesManager;
import de.drariren.updater.utils.SystemEnvironment;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class ErrorDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Property key holding the hide date as Base64 of a dd.MM.yyyy string.
	 */
	private static final String HIDE_ERROR_DIALOG_TIME = "hidedialogdate";

	private static final ResourceBundle res = ResourceBundle.getBundle(ErrorDialog.class.getName());

	private JButton quit;

	private JButton offline;

	private int result;

	/**
	 * Decides whether the offline button exists; forced to true on the hidden path.
	 */
	private final boolean couldRunLocal;

	/**
	 * Set by prepareContentView and read by prepareOperationsView, so the content view must be
	 * built first.
	 */
	private boolean showInternetOptions;

	private JCheckBox checkbox;

	public ErrorDialog(JFrame parent, Throwable cause, Proxy proxy, boolean couldRunLocal)
	{
		super(parent, true);
		// On the hidden path nothing is built and checkbox stays null, so closeDialog(0) leaves
		// the stored date untouched and the dialog is never shown.
		if (runningOffline())
		{
			this.couldRunLocal = true;
			closeDialog(0);
		}
		else
		{
			JComponent content = (JComponent)getContentPane();
			content.setBorder(new ProgressView.ButtonBorder());
			content.setLayout(new BorderLayout());

			this.couldRunLocal = couldRunLocal;

			// The order matters: prepareContentView sets showInternetOptions before
			// prepareOperationsView reads it to decide on the network button.
			content.add(prepareIconView(), BorderLayout.WEST);
			content.add(prepareInfoView(), BorderLayout.NORTH);
			content.add(prepareContentView(cause, proxy), BorderLayout.CENTER);
			content.add(prepareOperationsView(), BorderLayout.SOUTH);

			prepareFrame();

			// offline is created only when couldRunLocal is true, so the focus target follows the
			// same flag.
			if (couldRunLocal)
			{
				offline.requestFocus();
			}
			else
			{
				quit.requestFocus();
			}

			// The dialog is modal, so this call returns only after closeDialog has hidden it.
			setVisible(true);
		}
	}

	/**
	 * Returns true only when a stored date parses and lies 0 to 29 days back. An absent or
	 * unparseable value shows the dialog.
	 */
	private boolean runningOffline()
	{
		String hideErrorDialogTime = PropertiesManager.getAppInstance()
				.getProperty(HIDE_ERROR_DIALOG_TIME, null);

		if (hideErrorDialogTime != null)
		{
			try
			{
				DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy");
				LocalDate period = LocalDate.parse(
						new String(Base64.getDecoder().decode(hideErrorDialogTime)),
						dtf);
				LocalDate today = LocalDate.now();
				long days = ChronoUnit.DAYS.between(period, today);
				// For example, a date stored 10 days ago gives days = 10 and hides the dialog. A
				// date stored 30 days ago, or a date in the future (negative days), shows it
				// again.
				if (days < 0 || days >= 30)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			catch (DateTimeParseException e)
			{
				return false;
			}
		}

		return false;
	}

	private JComponent prepareInfoView()
	{
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
		p.setOpaque(false);
		p.add(new JLabel(res.getString("error.label.info")));
		return p;
	}


	private JComponent prepareIconView()
	{
		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
		p.setOpaque(false);

		JLabel icon = new JLabel();
		icon.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
		p.add(icon);

		return p;
	}

	private JComponent prepareOperationsView()
	{
		JPanel operations = new JPanel(new BorderLayout());
		operations.setOpaque(false);

		operations.add(prepareCheckView(), BorderLayout.NORTH);

		JPanel standards = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
		standards.setOpaque(false);

		quit = new JButton(res.getString("error.button.quit"));
		quit.setOpaque(false);
		quit.addActionListener((ev) -> closeDialog(2));
		standards.add(quit);
		if (couldRunLocal)
		{
			offline = new JButton(res.getString("error.button.off"));
			offline.setOpaque(false);
			offline.addActionListener((ev) -> closeDialog(0));
			standards.add(offline);
		}

		operations.add(standards, BorderLayout.CENTER);

		// The network-settings button is added only for IO failures, and its label key is built
		// from the current OS value.
		if (showInternetOptions)
		{
			JPanel miscellaneous = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 12));
			miscellaneous.setOpaque(false);

			JButton showNetOptions = new JButton();
			showNetOptions.setText(res.getString("error.button." + SystemEnvironment.currentOSType()
					.value() + ".nettings"));
			showNetOptions.setOpaque(false);
			showNetOptions.addActionListener((ev) ->
			{
				// On Windows this opens the Internet options control panel, on Linux it shows the
				// proxy dialog owned by this dialog, and on macOS it opens the Network preference
				// pane. Other systems do nothing on click, and launch failures are only logged at
				// debug level.
				if (SystemEnvironment.currentOSType() == OSType.WINDOWS)
				{
					try
					{
						Runtime.getRuntime()
								.exec("rundll32.exe shell32.dll,Control_RunDLL inetcpl.cpl,,4");
					}
					catch (IOException e)
					{
						Logger.debug("", e);
					}
				}
				else if (SystemEnvironment.currentOSType() == OSType.LINUX)
				{
					NettingsProxyDialog d = new NettingsProxyDialog(this);
					d.setVisible(true);
				}
				else if (SystemEnvironment.currentOSType() == OSType.MAC)
				{
					String[] args = {
							"open",
							"/System/Library/PreferencePanes/Network.prefPane/"
					};
					try
					{
						Runtime.getRuntime().exec(args);
					}
					catch (IOException e)
					{
						Logger.debug(e);
					}
				}
			});

			miscellaneous.add(showNetOptions);

			operations.add(miscellaneous, BorderLayout.WEST);
		}

		return operations;
	}

	private JComponent prepareCheckView()
	{
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
		p.setOpaque(false);
		checkbox = new JCheckBox(res.getString("error.checkbox.text"));
		checkbox.setOpaque(false);
		p.add(checkbox);
		return p;
	}

	private JComponent prepareContentView(Throwable cause, Proxy proxy)
	{
		StringBuilder text = new StringBuilder();
		// With no message, the full stack trace is shown instead, so the text is never left blank.
		if (cause.getMessage() == null)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			cause.printStackTrace(pw);
			pw.flush();
			text.append(sw);
		}
		else
		{
			text.append(cause.getMessage());
		}


		JTextPane tp = new JTextPane();
		tp.setText(text.toString());
		tp.setEditable(false);
		tp.setOpaque(false);
		JScrollPane scroller = new JScrollPane(tp,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroller.setOpaque(false);
		scroller.getViewport().setOpaque(false);
		scroller.setPreferredSize(new Dimension(400, 150));

		// A missing file is left out, so only other IO failures get the connection hints. The pane
		// is set again at the end because it already holds the shorter text set above.
		if (cause instanceof IOException && !(cause instanceof FileNotFoundException))
		{
			showInternetOptions = true;

			text.append('\n');
			text.append('\n');
			text.append(res.getString("error.io.message"));
			// Proxy details are added only when a proxy was passed in. XXX in the resource strings
			// is replaced by the proxy type and, when present, its address.
			if (proxy != null)
			{
				text.append('\n');
				text.append(res.getString("error.io.proxy.message"));
				text.append('\n');
				text.append(res.getString("error.io.proxytype")
						.replace("XXX", proxy.type().name()));
				text.append('\n');
				if (proxy.address() != null)
				{
					text.append(res.getString("error.io.address")
							.replace("XXX", proxy.address().toString()));
					text.append('\n');
				}
			}

			text.append('\n');
			text.append(res.getString("error.io.fazit"));

			tp.setText(text.toString());
		}
		else
		{
			showInternetOptions = false;
		}

		return scroller;
	}

	private void prepareFrame()
	{
		setIconImages(((Window)getParent()).getIconImages());
		setTitle(res.getString("error.title"));
		// Closing the window and pressing Escape both go through closeDialog(2), so every way out
		// records a result and handles the checkbox.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		getRootPane().registerKeyboardAction((e) -> closeDialog(2),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				closeDialog(2);
			}
		});

		pack();
		setLocationRelativeTo(getParent());

		// Enter triggers offline when it exists, otherwise quit.
		if (couldRunLocal)
		{
			getRootPane().setDefaultButton(offline);
		}
		else
		{
			getRootPane().setDefaultButton(quit);
		}
	}

	/**
	 * A ticked box stores today's date and an unticked one removes it, so the choice is written on
	 * every close, whatever button was used.
	 */
	protected void closeDialog(int r)
	{
		if (checkbox != null)
		{
			PropertiesManager properties = PropertiesManager.getAppInstance();
			if (checkbox.isSelected())
			{
				DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy");
				properties.put(HIDE_ERROR_DIALOG_TIME,
						Base64.getEncoder()
								.encodeToString(LocalDate.now().format(dtf).getBytes()));
			}
			else
			{
				properties.remove(HIDE_ERROR_DIALOG_TIME);
			}
		}
		this.result = r;
		setVisible(false);
		dispose();
	}

	public int getResult()
	{
		return result;
	}
}
