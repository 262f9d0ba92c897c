package de.drariren.updater.client;

import de.drariren.updater.Step;

/**
 * Callback interface for showing progress.
 * 
 */
public interface ProgressListener
{

	/**
	 * Called to report progress.
	 * 
	 * @param step The step currently being performed
	 * @param current The number of units of the current step's task completed
	 *                so far
	 * @param max The number of units of the step's task overall
	 */
	void progress(Step step, long current, long max);

}
