/*
 * Finds and answers Swing dialogs by polling. answer starts a daemon thread that scans every
 * window of the JVM every 100 ms for a showing JDialog holding the last requested button, records
 * its title and texts, then types and clicks on the event thread. components flattens a container
 * tree for both the search and the recorded text.
 */
package de.drariren.updater.client.testing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the client's dialogs as a user does, by clicking their buttons.
 */
public final class Dialogs
{
	private Dialogs()
	{
	}

	/**
	 * Waits in the background for the next dialog that shows the last of the given buttons, then
	 * clicks them in order; an entry "=text" is typed into the dialog's next text field instead.
	 *
	 * @return the dialog's title and texts, its buttons included
	 */
	public static CompletableFuture<String> answer(String... buttons)
	{
		// Completes once: with the dialog's text, exceptionally if the typing or clicking fails,
		// or on the 60-second timeout, which also ends the polling loop.
		CompletableFuture<String> shown = new CompletableFuture<>();
		Thread thread = new Thread(() -> {
			while (!shown.isDone())
			{
				for (Window window : Window.getWindows())
				{
					List<Component> components = components(window);
					if (window instanceof JDialog && window.isShowing() && button(components, buttons[buttons.length - 1]) != null)
					{
						StringBuilder text = new StringBuilder(((JDialog)window).getTitle());
						components.forEach(component -> text.append('\n').append(text(component)));
						try
						{
							// Typing and clicking run on the event thread in the order given, and
							// this thread waits until they are done.
							SwingUtilities.invokeAndWait(() -> {
								// Each =text entry takes the next editable text field in tree
								// order, e.g. [=alice, OK] types alice into the first field, then
								// clicks OK.
								Iterator<Component> fields = components.stream()
										.filter(component -> component instanceof JTextField && ((JTextField)component).isEditable())
										.iterator();
								for (String label : buttons)
								{
									if (label.startsWith("="))
									{
										((JTextField)fields.next()).setText(label.substring(1));
									}
									else
									{
										// Components are collected again, so a button that earlier
										// clicks brought up is found; a label matching nothing
										// throws and fails the future.
										button(components(window), label).doClick();
									}
								}
							});
						}
						catch (Exception e)
						{
							shown.completeExceptionally(e);
						}
						// Has no effect when the future has already failed.
						shown.complete(text.toString());
						return;
					}
				}
				sleep();
			}
		});
		thread.setDaemon(true);
		thread.start();
		return shown.orTimeout(60, TimeUnit.SECONDS);
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private static String text(Component component)
	{
		if (component instanceof AbstractButton)
		{
			return ((AbstractButton)component).getText();
		}
		if (component instanceof JLabel)
		{
			return ((JLabel)component).getText();
		}
		// Any other component adds an empty line.
		return component instanceof JTextComponent ? ((JTextComponent)component).getText() : "";
	}

	private static AbstractButton button(List<Component> components, String label)
	{
		return (AbstractButton)components.stream()
				.filter(component -> component instanceof AbstractButton && label.equals(((AbstractButton)component).getText()))
				.findFirst()
				.orElse(null);
	}

	public static List<Component> components(Container container)
	{
		// Depth first, each container before its children.
		List<Component> all = new ArrayList<>();
		for (Component component : container.getComponents())
		{
			all.add(component);
			if (component instanceof Container)
			{
				all.addAll(components((Container)component));
			}
		}
		return all;
	}
}
