/*
 * Checks that ExceptionToString gives the full stack trace text: header line, a frame of this
 * method and the cause chain.
 */
package de.zalronix.commons.progress.strings;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExceptionToStringTest {
    
    @Test
    public void givesStackTrace() {
        
        String trace = ExceptionToString.getString(new IllegalStateException("boom", new RuntimeException("cause")));
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom"));
        // The exception is created in this method, so its trace holds a frame of it.
        assertTrue(trace, trace.contains("at " + getClass().getName() + ".givesStackTrace"));
        assertTrue(trace, trace.contains("Caused by: java.lang.RuntimeException: cause"));
    }
    
}
