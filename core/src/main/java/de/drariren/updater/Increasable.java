package de.drariren.updater;

/**
 * Interface to increase progress
 */
public interface Increasable
{
	/**
	 * Adds increment to the progress.
	 */
	void increase(int increment);
}
