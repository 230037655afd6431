package de.zalronix.commons.compiler.exception;

/**
 * An exception thrown if a system compiler is not provided.
 */
public class CompilerNotProvidedException extends CompilerException
{
	// Serial Version ID.
	private static final long serialVersionUID = 7597709076953274445L;

	/**
	 * Constructor setting the fixed message of the exception.
	 */
	public CompilerNotProvidedException()
	{
		// The message is fixed, so every instance carries the same hint about installing a JDK.
		super("No compiler provided from system! Have you installed a JDK?");
	}
}
