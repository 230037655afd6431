/*
 * Joins the logging, abort and progress calls into one public type for implementations.
 */
package de.zalronix.commons.progress;

public interface Progressor
		extends ProgressLogger, ProgressAbort, ProgressListener
{
}
