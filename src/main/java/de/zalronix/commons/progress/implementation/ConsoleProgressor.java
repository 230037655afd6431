/*
 * Prints progress and log text to a PrintStream, standard output by default, keeping a step
 * counter, maximum, message and indeterminate flag between calls. Only progressed, the log methods
 * and clearLog print anything. setValue, setMessage and setDone only change the state used by the
 * next progress line. isAborted always returns false.
 */
package de.zalronix.commons.progress.implementation;

import de.zalronix.commons.progress.AbortListener;
import de.zalronix.commons.progress.Progressor;
import de.zalronix.commons.progress.strings.ExceptionToString;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class ConsoleProgressor implements Progressor
{
	private final PrintStream out;
	private int counter = 0;
	private final boolean aborted = false;
	private List<AbortListener> abortListener = new ArrayList<>();
	private String message;
	private int maximum;
	private boolean indeterminate;

	public ConsoleProgressor()
	{
		out = System.out;
	}

	public ConsoleProgressor(PrintStream stream)
	{
		out = stream;
	}

	@Override
	public void clearLog()
	{
		out.println("clear log ------");
	}

	@Override
	public void log(String msg)
	{
		out.println("Log: " + msg);
	}

	@Override
	public void log(Throwable ex)
	{
		out.println("Exception: " + ExceptionToString.getString(ex));
	}

	@Override
	public void log(String msg, Throwable ex)
	{
		log(msg);
		log(ex);
	}

	@Override
	public void reset()
	{
		counter = 0;
	}

	@Override
	public boolean isAborted()
	{
		return false;
	}

	@Override
	public void addAbortListener(AbortListener abort)
	{
		abortListener.add(abort);
	}

	@Override
	public void removeAbortListener(AbortListener abort)
	{
		abortListener.remove(abort);
	}

	@Override
	public void setMaximum(int max) throws Exception
	{
		maximum = max;
	}

	@Override
	public void setMessage(String text) throws Exception
	{
		// Null is stored as an empty string.
		if (text == null)
			message = "";
		else
			message = text;
	}

	@Override
	public void setIndeterminate(boolean b) throws Exception
	{
		indeterminate = b;
	}

	@Override
	public void progressed() throws Exception
	{
		progressed(message);
	}

	@Override
	public void progressed(String txt) throws Exception
	{
		// The counter rises before printing, so after setMaximum(10) and setValue(3),
		// progressed("copy") prints "Progress: copy (4/10)".
		counter += 1;
		if (indeterminate)
		{
			out.println("Progressed indeterminated: " + txt);
		}
		else
		{
			out.println("Progress: " + txt + " (" + counter + "/" + maximum
					+ ")");
		}
	}

	@Override
	public void setValue(int value) throws Exception
	{
		counter = value;
	}

	@Override
	public void setValue(int value, String text) throws Exception
	{
		setValue(value);
		setMessage(text);
	}

	@Override
	public void setDone(String text) throws Exception
	{
		// Done moves the counter to the maximum and stores the text without printing anything.
		setValue(maximum);
		setMessage(text);
	}

}
