/*
 * Package-private logging calls a progress reporter offers besides its progress state.
 */
package de.zalronix.commons.progress;

interface ProgressLogger
{

	public void clearLog();

	public void log(String msg);

	public void log(Throwable ex);

	public void log(String msg, Throwable ex);

	public void reset();
}
