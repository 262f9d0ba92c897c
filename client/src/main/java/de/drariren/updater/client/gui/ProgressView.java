/*
 * Panel showing a title with a "(current / max)" counter, a thin custom-painted progress bar and a
 * status line. It stays hidden until the first adjust call, which sets the bar's range and makes
 * the panel visible; cleanup empties the range so the bar draws nothing. ButtonBorder paints a
 * grey gradient background and is also reused as the dialogs' content border. IOSProgressBarUI
 * draws the bar as a rounded outline with a translucent filled segment.
 */
package de.drariren.updater.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ProgressBarUI;

public class ProgressView
		extends JPanel {

  private static final long serialVersionUID = 1L;

	private final JProgressBar progressBar;

	private final JLabel progressLabel;

	private final JLabel display;

	public ProgressView(String title) {
		setLayout(new BorderLayout(3, 3));
		setBorder(new ButtonBorder());

		JPanel label = new JPanel(new BorderLayout(6, 0));
		label.setOpaque(false);
		JLabel progressTitle = new JLabel();
		progressTitle.setText(title);
		progressTitle.setForeground(Color.DARK_GRAY);
		label.add(progressTitle, BorderLayout.WEST);
		this.progressLabel = new JLabel();
		this.progressLabel.setForeground(Color.DARK_GRAY);
		label.add(this.progressLabel, BorderLayout.CENTER);
		add(label, BorderLayout.NORTH);

		this.progressBar = new JProgressBar();
		// The UI installed next replaces this height with 8, keeping the width.
		this.progressBar.setPreferredSize(new Dimension(-1, 12));
		this.progressBar.setUI(new IOSProgressBarUI());
		add(this.progressBar, BorderLayout.CENTER);

		this.display = new JLabel();
		this.display.setText(" ");
		this.display.setForeground(Color.DARK_GRAY);
		add(this.display, BorderLayout.SOUTH);
		setVisible(false);
	}

	public void cleanup() {
		this.progressBar.getModel().setRangeProperties(0, 0, 0, 0, false);
		this.progressBar.setIndeterminate(false);
		repaint();
	}

	/**
	 * count becomes the maximum and current the value, with extent 1 and the minimum unchanged. A
	 * count of 0 switches to indeterminate mode and clears the counter, while current 3 with count
	 * 10 shows "(3 / 10)". Math.min keeps the label from showing a value above the maximum.
	 */
	public void adjust(int current, int count) {
		this.progressBar.setIndeterminate(false);
		this.progressBar.getModel().setRangeProperties(current, 1, this.progressBar.getMinimum(), count, false);
		this.progressBar.setIndeterminate(count == 0);
		if (count > 0) {
			int value = Math.min(this.progressBar.getValue(), this.progressBar.getMaximum());
			this.progressLabel.setText("(" + value + " / " + this.progressBar.getMaximum() + ")");
		} else {
			this.progressLabel.setText(null);
		}
		if (!isVisible()) {
			setVisible(true);
		}
		repaint();
	}

	public static class ButtonBorder
		implements Border {

		@Override
		public Insets getBorderInsets(Component component) {
			// The extra bottom pixel leaves room for the separator line that paintBorder draws
			// along the last row.
			return new Insets(12, 12, 13, 12);
		}

		@Override
		public boolean isBorderOpaque() {
			return true;
		}

		@Override
		public void paintBorder(Component component, Graphics g, int x, int y, int w, int h) {
			// Fills the whole component area, not only the insets. Swing paints a border after the
			// component's own background and before its children, so this gradient acts as the
			// background behind transparent children.
			Graphics2D g2 = (Graphics2D) g;

			g2.setPaint(new GradientPaint(x, y, new Color(247, 247, 247), x, (float) y + h, new Color(230, 230, 230)));
			g2.fillRect(x, y, w, h);

			g2.setColor(new Color(192, 192, 192));
			g2.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		}

	}

	public void setDisplay(String text) {
		// A single space instead of null keeps the label one text line tall, so the panel's height
		// doesn't change as messages come and go.
		if (text == null) {
			text = " ";
		}
		this.display.setText(text);
	}

	public static class IOSProgressBarUI
		extends ProgressBarUI {

		@Override
		public void installUI(JComponent c) {
			super.installUI(c);

			c.setBorder(new EmptyBorder(0, 0, 0, 0));

			Dimension size = c.getPreferredSize();
			size.height = 8;
			c.setPreferredSize(size);
		}

		@Override
		public void update(Graphics g, JComponent c) {
			paint(g, c);
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			JProgressBar pb = (JProgressBar) c;
			BoundedRangeModel model = pb.getModel();
			// An empty range, as set by cleanup, draws nothing.
			if (model.getMaximum() - model.getMinimum() != 0) {
				float w = pb.getWidth();
				float h = pb.getHeight();
				// The shape is an outer ring, plus a round cap at the left, plus a bar from h/2 of
				// length len - h/2 - 3. For width 100, height 8 and 40% done, len is 40 and the
				// bar starts at x 4 with width 33. Near 0% that width turns negative, the
				// rectangle adds nothing, and only the cap shows.
				float len = (float) (w * pb.getPercentComplete());
				Area area = new Area();
				area.add(new Area(new RoundRectangle2D.Float(0, 0, w - 1, h - 1, h, h)));
				area.subtract(new Area(new RoundRectangle2D.Float(2, 2, w - 5, h - 5, h - 2, h - 2)));
				area.add(new Area(new RoundRectangle2D.Float(2, 2, h - 5, h - 5, h - 2, h - 2)));
				area.add(new Area(new Rectangle2D.Float(h / 2, 2, len - h / 2 - 3, h - 5)));
				// half-transparent black
				g2.setColor(new Color(128 << 24, true));
				g2.fill(area);
			}
		}

	}

}
