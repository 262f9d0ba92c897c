/*
 * Names the updater's phases; each gives a label looked up in a resource bundle by its constant
 * name.
 */
package de.drariren.updater;

import java.util.ResourceBundle;

public enum Step
{
	READ, CHECK_LOCAL, CLEAN, LOAD, INFLATE, COPY, VERIFY;

	private static final ResourceBundle res = ResourceBundle.getBundle(Step.class.getName());

	public String getLabel()
	{
		return res.getString(name());
	}
}
