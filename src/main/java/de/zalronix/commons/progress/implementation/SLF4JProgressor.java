/*
 * Sends progress and log text to an SLF4J logger at one level fixed at construction, INFO unless
 * another is given. It keeps a counter, maximum, message and indeterminate flag: progressed writes
 * a line, the setters only change state, and setDone logs nothing. isAborted always returns false.
 */
package de.zalronix.commons.progress.implementation;

import de.zalronix.commons.progress.AbortListener;
import de.zalronix.commons.progress.Progressor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLF4JProgressor implements Progressor
{
	private final Logger logger;
	private int counter = 0;
	private final boolean aborted = false;
	private final List<AbortListener> abortListener = new ArrayList<>();
	private String message;
	private int maximum;
	private boolean indeterminate;
	private final Level level;

	public SLF4JProgressor(Class<?> loggerClass)
	{
		this(LoggerFactory.getLogger(loggerClass));
	}

	public SLF4JProgressor(String loggerName)
	{
		this(LoggerFactory.getLogger(loggerName));
	}

	public SLF4JProgressor(Logger aLogger)
	{
		this(aLogger, Level.INFO);
	}

	public SLF4JProgressor(Logger aLogger, Level aLevel)
	{
		logger = aLogger;
		level = aLevel;
	}

	@Override
	public void clearLog()
	{
		// Writes a separator line at the configured level to mark the clear.
		logInternal("===============================================");
	}

	@Override
	public void log(String msg)
	{
		logInternal(msg);
	}

	@Override
	public void log(Throwable ex)
	{
		// A throwable given alone is logged with an empty message.
		logInternal("", ex);
	}

	@Override
	public void log(String msg, Throwable ex)
	{
		logInternal(msg, ex);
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
		// The counter rises first, so after setMaximum(5) and two steps the second line reads
		// "text (2/5)"; in indeterminate mode only the text is logged.
		counter += 1;
		if (indeterminate)
		{
			logInternal(txt);
		}
		else
		{
			logInternal(txt + " (" + counter + "/" + maximum + ")");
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
		setValue(maximum);
		setMessage(text);
	}

	private void logInternal(String msg)
	{
		logInternal(msg, null);
	}

	private void logInternal(String msg, Throwable t)
	{
		// Each level calls the logger method of the same name, with INFO handled by the default
		// branch.
		switch (level)
		{
		case ERROR:
			logger.error(msg, t);
			break;
		case WARN:
			logger.warn(msg, t);
			break;
		case TRACE:
			logger.trace(msg, t);
			break;
		case DEBUG:
			logger.debug(msg, t);
			break;
		default:
			logger.info(msg, t);
		}
	}

	/**
	 * Levels offered for the fixed output level of this reporter.
	 */
	public enum Level
	{
		ERROR, WARN, INFO, DEBUG, TRACE
	}
}
