/*
 * Accepts every progress, logging and abort-listener call and does nothing with it, so code can
 * report progress with no output at all. isAborted is final and always returns false.
 */
package de.zalronix.commons.progress.implementation;

import de.zalronix.commons.progress.AbortListener;
import de.zalronix.commons.progress.Progressor;

public class NullProgressor implements Progressor
{
	private final boolean aborted = false;

	@Override
	public void clearLog()
	{
	}

	@Override
	public void log(String msg)
	{
	}

	@Override
	public void log(Throwable ex)
	{
	}

	@Override
	public void log(String msg, Throwable ex)
	{
	}

	@Override
	public void reset()
	{
	}

	@Override
	public final boolean isAborted()
	{
		return false;
	}

	/**
	 * Listeners are discarded, so none is ever notified.
	 */
	@Override
	public void addAbortListener(AbortListener abort)
	{
	}

	@Override
	public void removeAbortListener(AbortListener abort)
	{
	}

	@Override
	public void setMaximum(int max) throws Exception
	{
	}

	@Override
	public void setMessage(String text) throws Exception
	{
	}

	@Override
	public void setIndeterminate(boolean b) throws Exception
	{

	}

	@Override
	public void progressed() throws Exception
	{

	}

	@Override
	public void progressed(String text) throws Exception
	{

	}

	@Override
	public void setValue(int value) throws Exception
	{

	}

	@Override
	public void setValue(int value, String text) throws Exception
	{
	}

	@Override
	public void setDone(String text) throws Exception
	{
	}
}
