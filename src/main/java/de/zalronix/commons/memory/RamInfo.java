/*
 * Reports heap use of the running JVM in MiB, taken from Runtime's free, total and max memory. It
 * gives either a short used/total/max string or a longer message that becomes a stack-trace
 * warning above 90% of max. Two static fields space those warnings out: one marks that the
 * previous call warned, the other holds when it did.
 */
package de.zalronix.commons.memory;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class to get free memory information, message about it, and warn about low
 * memory with exception when more than 90% of the maximum memory is used, and
 * when the last warning was more than 30 seconds ago.
 */
public final class RamInfo
{
	private static final int WARNING_SPACE_DURATION = 30000;
	private static final double MEMORY_LOW_PERCENTAGE = 0.90;
	private static final int KILOBYTE = 1024;
	private static boolean memoryIsLow = false;
	private static long lastAccess = 0;

	private RamInfo()
	{
	}

	public static String getMessage()
	{
		// Figures go from bytes to KiB here and to MiB below, with used taken in KiB before its
		// second division: 524288 KiB total minus 131072 KiB free gives 393216 KiB, which is 384
		// MiB.
		long free = Runtime.getRuntime().freeMemory() / KILOBYTE;
		long tot = Runtime.getRuntime().totalMemory() / KILOBYTE;
		long max = Runtime.getRuntime().maxMemory() / KILOBYTE;
		max = max / KILOBYTE;
		long used = tot - free;
		used = used / KILOBYTE;
		tot = tot / KILOBYTE;

		return createMessage(tot, max, used);
	}

	public static String getShortMessage()
	{
		long free = Runtime.getRuntime().freeMemory() / KILOBYTE;
		long tot = Runtime.getRuntime().totalMemory() / KILOBYTE;
		long max = Runtime.getRuntime().maxMemory() / KILOBYTE;
		max = max / KILOBYTE;
		long used = tot - free;
		used = used / KILOBYTE;
		tot = tot / KILOBYTE;

		return "" + used + "/" + tot + "/" + max;
	}

	private static String createMessage(long tot, long max, long used)
	{
		double x = used;
		double y = max;
		// A warning needs used/max above 0.90 (for example 950 of 1000 MiB), no warning on the
		// previous call, and more than 30000 ms since the last warning. Any other case clears the
		// flag and returns the plain message.
		if ((x / y) > MEMORY_LOW_PERCENTAGE && !memoryIsLow
			&& System.currentTimeMillis() > lastAccess + WARNING_SPACE_DURATION)
		{
			memoryIsLow = true;
			return createMemoryLowWarning(tot, max, used);
		}
		memoryIsLow = false;
		return used + "MiB used/" + tot + "MiB allocated" + "/" + max
			+ "MiB possible";
	}

	private static String createMemoryLowWarning(long tot, long max, long used)
	{
		lastAccess = System.currentTimeMillis();
		Exception ex = new RuntimeException("MEMORY IS LOW " + used + "MiB/"
				+ tot + "MiB" + "/" + max + "MiB");
		ex.printStackTrace();
		// The header goes into the writer first, so the stack trace printed through the
		// PrintWriter follows it in the returned text.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		sw.append("!!DANGER " + used + "MiB/" + tot + "MiB" + "/" + max
			+ "MiB DANGER!!");
		sw.append('\n');
		ex.printStackTrace(pw);
		pw.flush();
		String result = sw.toString();
		pw.close();
		return result;
	}
}
