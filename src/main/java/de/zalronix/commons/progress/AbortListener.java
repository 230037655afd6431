/*
 * Callback for aborting a running task; as a Remote interface it can also serve over RMI.
 */
package de.zalronix.commons.progress;

import java.rmi.Remote;

public interface AbortListener extends Remote
{

	public void abort() throws Exception;
}
