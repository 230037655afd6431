package de.zalronix.commons.progress.strings;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionToString {

    private ExceptionToString() {
    }

    /**
     * Extrahiert aus einer Exception einen String, der den Stacktrace enthält.
     */
    public static String getString(final Throwable ex) {
        final StringWriter sWriter = new StringWriter();
        final PrintWriter writer = new PrintWriter(sWriter);
        ex.printStackTrace(writer);
        return sWriter.toString();
    }
}
