/*
 * Paints the whole border area of a component with a translucent light-grey gradient and reserves
 * 12 pixels at the top and sides and 6 at the bottom.
 */
package de.drariren.updater.client.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * This border implementation creates a gradient fill.
 */
public class ButtonBorder implements Border
{

	@Override
	public Insets getBorderInsets(Component c)
	{
		return new Insets(12, 12, 6, 12);
	}

	@Override
	public boolean isBorderOpaque()
	{
		return true;
	}

	@Override
	public void paintBorder(Component c, Graphics g1, int x, int y, int w, int h)
	{
		Graphics2D g = (Graphics2D)g1;
		// The six-argument GradientPaint is acyclic, so below a quarter of the height the end
		// colour fills the rest of the rectangle.
		g.setPaint(new GradientPaint(x, y, new Color(247, 247, 247, 128), x, y + h / 4f, new Color(230, 230, 230, 192)));
		g.fillRect(x, y, w, h);
	}

}
