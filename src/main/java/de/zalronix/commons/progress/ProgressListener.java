/*
 * Package-private calls that drive a progress display: a maximum, a message, an indeterminate
 * flag, single steps, absolute values and a final done state, each allowed to throw.
 */
package de.zalronix.commons.progress;

interface ProgressListener
{

	public void setMaximum(int max) throws Exception;

	public void setMessage(String text) throws Exception;

	public void setIndeterminate(boolean b) throws Exception;

	public void progressed() throws Exception;

	public void progressed(String text) throws Exception;

	public void setValue(int value) throws Exception;

	public void setValue(int value, String text) throws Exception;

	public void setDone(String text) throws Exception;
}
