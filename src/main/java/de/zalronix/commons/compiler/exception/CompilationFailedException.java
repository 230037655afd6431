package de.zalronix.commons.compiler.exception;

/**
 * Compilation of source code did not compile.
 * 
 */
public class CompilationFailedException extends CompilerException
{

	/**
	 * Serial Version ID.
	 */
	private static final long serialVersionUID = 6003469541788357711L;

	public CompilationFailedException()
	{
		super();
	}

	/**
	 * The detailed message is handed on to CompilerException unchanged.
	 */
	public CompilationFailedException(String detailedMessage)
	{
		super(detailedMessage);
	}
}
