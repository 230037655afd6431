package de.zalronix.commons.constants.db;

/**
 * Standard column length for SQL databse queries.
 * 
 */
public final class ColumnLength
{

	/**
	 * Private constructor: the class only holds constants and cannot be instantiated from outside.
	 */
	private ColumnLength()
	{
	}

	/**
	 * Constant for short text.
	 */
	public static final int SMALL_TEXT = 4096;
	/**
	 * Constant for medium text.
	 */
	public static final int MEDIUM_TEXT = 65535;
	/**
	 * Constant for big text.
	 */
	public static final int BIG_TEXT = 1000000;
}
