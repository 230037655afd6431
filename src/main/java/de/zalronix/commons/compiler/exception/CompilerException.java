package de.zalronix.commons.compiler.exception;

/**
 * Base of all errors of the in-memory compiler.
 */
public class CompilerException extends Exception
{

	/**
	 * Serial Version ID.
	 */
	private static final long serialVersionUID = -3165720486362137904L;

	public CompilerException()
	{
		super();
	}

	public CompilerException(String detailedMessage)
	{
		super(detailedMessage);
	}

	public CompilerException(Throwable cause)
	{
		super(cause);
	}
}
