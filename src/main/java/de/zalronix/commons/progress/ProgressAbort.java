/*
 * Lets a task ask whether it was aborted and register listeners for that.
 */
package de.zalronix.commons.progress;

public interface ProgressAbort
{

	public boolean isAborted();

	public void addAbortListener(AbortListener abort);

	public void removeAbortListener(AbortListener abort);
}
