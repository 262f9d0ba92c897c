/*
 * Collects a user name and password in a dialog that shows the Authenticator request details as a
 * hint: scheme, requestor type, host, port, URL and prompt. The constructors only set the owner.
 * init must run before the dialog is shown and before getUser or getPassword are called, because
 * it creates the fields. The OK button is enabled only while both fields are non-empty, checked on
 * every text change, and getResult gives OK_OPTION or CANCEL_OPTION once the dialog has closed.
 */
package de.drariren.updater.client.gui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Authenticator;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NettingsDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private static final ResourceBundle res = ResourceBundle.getBundle(NettingsDialog.class.getName());

	private static final Insets ZERO = new Insets(0, 0, 0, 0);

	private static final Insets NORM = new Insets(12, 12, 12, 12);

	/**
	 * Fields get a 6-pixel left inset and labels a 6-pixel right inset, so a label and its field
	 * sit 12 pixels apart, matching the outer margins.
	 */
	private static final Insets RIGHT = new Insets(12, 6, 12, 12);

	private static final Insets LEFT = new Insets(12, 12, 12, 6);

	/**
	 * Starts as CANCEL_OPTION, so reading it before any close reports cancel.
	 */
	private int result = JOptionPane.CANCEL_OPTION;

	private JButton ok;

	private JTextField userName;

	private JPasswordField password;

	public NettingsDialog()
	{
		// With no owner the dialog is not modal, unlike the other two constructors.
		super();
	}

	public NettingsDialog(Frame owner)
	{
		super(owner, true);
	}

	public NettingsDialog(Dialog owner)
	{
		super(owner, true);
	}

	/**
	 * scheme, type, host and url must be non-null because each is inserted into the hint text.
	 * prompt may be null or empty and is then left out.
	 */
	public void init(String scheme, Authenticator.RequestorType type, String host, int port, URL url, String prompt)
	{
		JComponent contentPane = (JComponent)getContentPane();
		// The panels added below are not opaque, so this white background shows behind all of
		// them.
		contentPane.setBackground(Color.WHITE);
		contentPane.setLayout(new GridBagLayout());
		contentPane.setBorder(new ProgressView.ButtonBorder());

		// The three sections stack in one column, each stretching horizontally but not vertically.
		int y = 0;
		JComponent p = prepareDescriptionView(scheme, type, host, port, url, prompt);
		contentPane.add(p, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, ZERO, 0, 0));

		p = prepareInputView();
		y++;
		contentPane.add(p, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, ZERO, 0, 0));

		p = prepareOperationsView();
		y++;
		contentPane.add(p, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, ZERO, 0, 0));

		prepareFrame();

		// Typing starts in the user name field.
		userName.requestFocusInWindow();
	}

	private JComponent prepareDescriptionView(String scheme,
											  Authenticator.RequestorType type,
											  String host,
											  int port,
											  URL url,
											  String prompt)
	{
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);

		StringBuilder sb = new StringBuilder();
		String s = res.getString("hint.general");
		s = s.replace("SCHEMA", scheme);
		s = s.replace("TYPE", type.name());
		s = s.replace("HOST", host);
		s = s.replace("PORT", Integer.toString(port));
		s = s.replace("URL", url.toString());
		sb.append(s);

		// A non-empty prompt is added after a blank line; a null or empty prompt adds nothing.
		sb.append(prompt != null && !prompt.isEmpty() ? "\n\n" + prompt : "");

		// The extra hint is added only for the exact lowercase scheme "ntlm".
		if ("ntlm".equals(scheme))
		{
			sb.append("\n\n");
			sb.append(res.getString("hint.ntlm"));
		}

		JTextPane l = new JTextPane();
		l.setText(sb.toString());
		l.setOpaque(false);
		l.setEditable(false);
		p.add(l, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, NORM, 0, 0));

		return p;
	}

	private JComponent prepareInputView()
	{
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		int y = 0;

		JLabel l = new JLabel(res.getString("userName.label"));
		p.add(l, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, LEFT, 0, 0));
		userName = new JTextField();
		// insertUpdate and removeUpdate cover typing and deleting. changedUpdate reports only
		// attribute changes, which cannot change the length.
		userName.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				userNameChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				userNameChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				// Intentionally empty
			}
		});
		userName.setColumns(25);
		p.add(userName, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, RIGHT, 0, 0));

		l = new JLabel(res.getString("password.label"));
		y++;
		p.add(l, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, LEFT, 0, 0));

		password = new JPasswordField();
		password.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				passwordChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				passwordChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				// Intentionally empty
			}
		});
		password.setColumns(25);
		p.add(password, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, RIGHT, 0, 0));

		return p;
	}

	/**
	 * Enables OK only when both documents hold at least one character. For example, name "a" with
	 * an empty password keeps it disabled.
	 */
	private void checkOK()
	{
		boolean b = userName.getDocument()
				.getLength() > 0;
		b = b && password.getDocument()
				.getLength() > 0;
		ok.setEnabled(b);
	}

	protected void passwordChanged()
	{
		checkOK();
	}

	protected void userNameChanged()
	{
		checkOK();
	}

	private JComponent prepareOperationsView()
	{
		JPanel operations = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
		operations.setOpaque(false);

		ok = new JButton(res.getString("button.ok.label"));
		ok.setDefaultCapable(true);
		ok.setOpaque(false);
		// Disabled at the start because both fields are empty and no document event has fired yet.
		ok.setEnabled(false);
		ok.addActionListener((ev) -> closeDialog(JOptionPane.OK_OPTION));
		operations.add(ok);

		JButton cancel = new JButton(res.getString("button.cancel.label"));
		cancel.setDefaultCapable(false);
		cancel.setOpaque(false);
		cancel.addActionListener((ev) -> closeDialog(JOptionPane.CANCEL_OPTION));
		operations.add(cancel);

		return operations;
	}

	private void prepareFrame()
	{
		setIconImages(((Window)getParent()).getIconImages());
		setTitle(res.getString("dialog.title"));
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		getRootPane().registerKeyboardAction((e) -> closeDialog(JOptionPane.CANCEL_OPTION),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				closeDialog(JOptionPane.CANCEL_OPTION);
			}
		});

		pack();
		setLocationRelativeTo(getParent());

		// Enter presses OK, which has no effect while OK is disabled.
		getRootPane().setDefaultButton(ok);
	}

	/**
	 * Every way out passes through here. After dispose the fields still hold their text, so
	 * getUser and getPassword remain usable.
	 */
	protected void closeDialog(int r)
	{
		this.result = r;
		setVisible(false);
		dispose();
	}

	public int getResult()
	{
		return result;
	}

	public String getUser()
	{
		return userName.getText();
	}

	/**
	 * Returned as a char array, which the caller can overwrite after use.
	 */
	public char[] getPassword()
	{
		return password.getPassword();
	}
}
