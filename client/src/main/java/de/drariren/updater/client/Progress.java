package de.drariren.updater.client;

import de.drariren.updater.Increasable;
import de.drariren.updater.Step;

/**
 * Progress of one step: each change reports the current value and the count to the listener.
 */
public class Progress implements Increasable
{

	private final Step step;

	private final ProgressListener listener;

	private long current;

	private long count;

	public Progress(Step step, ProgressListener listener)
	{
		this.step = step;
		this.listener = listener;
	}

	public synchronized void setCount(long count)
	{
		this.count = count;
		listener.progress(step, current, count);
	}

	@Override
	public void increase(int increment)
	{
		increase((long)increment);
	}

	/**
	 * Synchronized, since the verifier's threads increase one progress together.
	 */
	public synchronized void increase(long increment)
	{
		current += increment;
		listener.progress(step, current, count);
	}
}
