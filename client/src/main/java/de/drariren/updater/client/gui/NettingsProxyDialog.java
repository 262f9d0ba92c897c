/*
 * Modal dialog for editing the proxy host, port, user name and password that PropertiesManager
 * stores under the "proxy." keys. init stacks three rows: an empty description panel, the labelled
 * input fields and the OK/Cancel buttons. It then loads the stored values and sizes and centres
 * the window. Each edit to a field fires a document listener that re-runs checkOK, which decides
 * whether OK is enabled. OK, Cancel, Escape and the window close button all end in closeDialog,
 * which records a JOptionPane code and writes the fields back only for OK.
 */
package de.drariren.updater.client.gui;

import de.drariren.updater.client.PropertiesManager;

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
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NettingsProxyDialog
		extends JDialog {

  private static final long serialVersionUID = 1L;

	private static final ResourceBundle res = ResourceBundle.getBundle(NettingsProxyDialog.class.getName());

	private static final Insets ZERO = new Insets(0, 0, 0, 0);

	private static final Insets RIGHT = new Insets(12, 6, 12, 12);

	private static final Insets LEFT = new Insets(12, 12, 12, 6);

	/**
	 * JOptionPane code returned by getResult. It starts as CANCEL_OPTION, so any close other than
	 * OK reports a cancel.
	 */
	private int result;

	private JButton ok;

	private JTextField host;

	private JTextField port;

	private JTextField userName;

	private JPasswordField password;

	/**
	 * Modal, so a caller of setVisible(true) blocks until closeDialog hides the window.
	 */
	public NettingsProxyDialog(Frame parent) {
		super(parent, true);
		this.result = JOptionPane.CANCEL_OPTION;
		init();
	}

	public NettingsProxyDialog(Dialog parent) {
		super(parent, true);
		this.result = JOptionPane.CANCEL_OPTION;
		init();
	}

	private void init() {
		JComponent contentPane = (JComponent) getContentPane();
		contentPane.setBackground(Color.WHITE);
		contentPane.setLayout(new GridBagLayout());
		contentPane.setBorder(new ProgressView.ButtonBorder());

		int y = 0;
		JComponent p = prepareDescriptionView();
		contentPane.add(p, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, ZERO, 0, 0));
		p = prepareInputView();
		contentPane.add(p, new GridBagConstraints(0, ++y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, ZERO, 0, 0));
		p = prepareOperationsView();
		contentPane.add(p, new GridBagConstraints(0, ++y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, ZERO, 0, 0));

		// Must run after prepareOperationsView: setText fires the document listeners, and their
		// checkOK calls dereference the ok button.
		host.setText(PropertiesManager.getAppInstance().getProperty("proxy.host", null));
		port.setText(PropertiesManager.getAppInstance().getProperty("proxy.port", null));
		userName.setText(PropertiesManager.getAppInstance().getProperty("proxy.userName", null));
		password.setText(PropertiesManager.getAppInstance().getProperty("proxy.password", null));

		prepareFrame();

		// With focus on the host field and its text selected, typing replaces the stored host at
		// once.
		host.requestFocusInWindow();
		host.selectAll();
	}

	/**
	 * Returns an empty transparent panel, so the first grid row shows nothing.
	 */
	private JComponent prepareDescriptionView() {
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);

		return p;
	}

	private JComponent prepareInputView() {
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);

		int y = 0;
		JLabel l = new JLabel(res.getString("host.label"));
		p.add(l, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				LEFT, 0, 0));
		host = new JTextField();
		// Insert and remove events cover typing, deleting and setText. changedUpdate only reports
		// attribute changes, which a plain text field never needs here.
		DocumentListener hostDL = new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				hostChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				hostChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {}

		};
		host.getDocument().addDocumentListener(hostDL);
		host.setColumns(25);
		p.add(host, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, RIGHT, 0, 0));

		l = new JLabel(res.getString("port.label"));
		p.add(l, new GridBagConstraints(0, ++y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				LEFT, 0, 0));
		port = new JTextField();
		DocumentListener portDL = new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				portChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				portChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {}

		};
		port.getDocument().addDocumentListener(portDL);
		// Four columns size the field for a port number, instead of the 25 used by the other
		// fields.
		port.setColumns(4);
		p.add(port, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				RIGHT, 0, 0));

		l = new JLabel(res.getString("userName.label"));
		p.add(l, new GridBagConstraints(0, ++y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				LEFT, 0, 0));
		userName = new JTextField();
		DocumentListener userNameDL = new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				userNameChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				userNameChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {}

		};
		userName.getDocument().addDocumentListener(userNameDL);
		userName.setColumns(25);
		p.add(userName, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, RIGHT, 0, 0));

		l = new JLabel(res.getString("password.label"));
		p.add(l, new GridBagConstraints(0, ++y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				LEFT, 0, 0));
		password = new JPasswordField();
		DocumentListener passwordDL = new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				passwordChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				passwordChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {}

		};
		password.getDocument().addDocumentListener(passwordDL);
		password.setColumns(25);
		p.add(password, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, RIGHT, 0, 0));

		return p;
	}

	// Without a user name, a host and a port (up to 65535) are needed; with one, a password; all fields empty is also accepted.
	private void checkOK() {
		// The regex admits only one to five digits, and && calls parseInt only after it matches,
		// so parsing can neither throw nor overflow. "8080" passes, "70000" matches but fails the
		// 65535 limit, and "80a" fails the regex.
		boolean enabled = host.getDocument().getLength() > 0;
		enabled = enabled && port.getText().matches("[0-9]{1,5}") && Integer.parseInt(port.getText()) <= 65535;
		enabled = (enabled && userName.getDocument().getLength() > 0)
				|| userName.getDocument().getLength() > 0 ? userName.getDocument().getLength() > 0
						&& password.getDocument().getLength() > 0 : enabled;
		// A completely empty form also enables OK, which lets the stored proxy settings be
		// replaced by empty strings.
		enabled = enabled || (host.getDocument().getLength() == 0 && port.getDocument().getLength() == 0
				&& userName.getDocument().getLength() == 0 && password.getDocument().getLength() == 0);
		ok.setEnabled(enabled);
	}

	/**
	 * Each of the four change hooks only re-checks the whole form. Being protected, any one of
	 * them can be overridden to react to a single field.
	 */
	protected void hostChanged() {
		checkOK();
	}

	protected void portChanged() {
		checkOK();
	}

	protected void userNameChanged() {
		checkOK();
	}

	protected void passwordChanged() {
		checkOK();
	}

	private JComponent prepareOperationsView() {
		JPanel operations = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
		operations.setOpaque(false);

		this.ok = new JButton(res.getString("button.ok.label"));
		this.ok.setDefaultCapable(true);
		this.ok.setOpaque(false);
		// Only a later checkOK run enables OK. If the loaded values produce no document events,
		// the button stays disabled until the user edits a field.
		this.ok.setEnabled(false);
		this.ok.addActionListener(e -> closeDialog(JOptionPane.YES_OPTION));
		operations.add(this.ok);

		JButton cancel = new JButton(res.getString("button.cancel.label"));
		cancel.setDefaultCapable(false);
		cancel.setOpaque(false);
		cancel.addActionListener(e -> closeDialog(JOptionPane.CANCEL_OPTION));
		operations.add(cancel);

		return operations;
	}

	private void prepareFrame() {
		// The cast holds because both constructors take a Frame or Dialog owner, which becomes the
		// parent. The dialog reuses that owner's icons.
		setIconImages(((Window) getParent()).getIconImages());
		setTitle(res.getString("dialog.title"));

		// Closing is left to the windowClosing listener below, so the close button goes through
		// closeDialog with CANCEL_OPTION, the same as Escape.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		getRootPane().registerKeyboardAction(e -> closeDialog(JOptionPane.CANCEL_OPTION),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				closeDialog(JOptionPane.CANCEL_OPTION);
			}

		});

		// pack must come before setLocationRelativeTo, which centres the window using the packed
		// size. Enter then triggers OK only while checkOK keeps it enabled.
		pack();
		setLocationRelativeTo(getParent());
		getRootPane().setDefaultButton(this.ok);
	}

	/**
	 * Only YES_OPTION, from the OK button, copies the four fields into PropertiesManager, with the
	 * password turned from its char array into a String. Hiding the modal dialog returns control
	 * to the code waiting in setVisible(true).
	 */
	protected void closeDialog(int newResult) {
		this.result = newResult;
		if (this.result == JOptionPane.YES_OPTION) {
			PropertiesManager.getAppInstance().put("proxy.host", host.getText());
			PropertiesManager.getAppInstance().put("proxy.port", port.getText());
			PropertiesManager.getAppInstance().put("proxy.userName", userName.getText());
			PropertiesManager.getAppInstance().put("proxy.password", new String(password.getPassword()));
		}
		setVisible(false);
		dispose();
	}

	public int getResult() {
		return this.result;
	}

	/**
	 * The getters read components the dialog still holds after dispose, so they keep working after
	 * it closes, as main relies on.
	 */
	public String getHost() {
		return host.getText();
	}

	public String getPort() {
		return port.getText();
	}

	public String getUser() {
		return userName.getText();
	}

	public String getPassword() {
		char[] chars = password.getPassword();
		return new String(chars);
	}

	/**
	 * Manual launcher: tries the system look and feel and ignores any failure. It shows the dialog
	 * on a throwaway frame, then prints the result and every field except the password.
	 * System.exit ends the JVM, which the undisposed frame would otherwise keep running.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ignore) {}

		NettingsProxyDialog dialog = new NettingsProxyDialog(new JFrame());
		dialog.setVisible(true);
		System.out.println("result: " + dialog.getResult());
		System.out.println("    host: " + dialog.getHost());
		System.out.println("    port: " + dialog.getPort());
		System.out.println("username: " + dialog.getUser());
		System.exit(0);
	}

}
