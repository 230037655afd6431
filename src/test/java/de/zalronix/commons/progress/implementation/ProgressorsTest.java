/*
 * Tests the text ConsoleProgressor prints and the log level SLF4JProgressor uses.
 */
package de.zalronix.commons.progress.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;

public class ProgressorsTest {
    
    @Test
    public void consoleProgressorPrintsProgressAndLog() throws Exception {
        
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Auto-flush, so everything printed is in bytes before it is read.
        ConsoleProgressor progressor = new ConsoleProgressor(new PrintStream(bytes, true));
        progressor.setMaximum(3);
        progressor.setMessage("copy");
        progressor.progressed();
        progressor.setIndeterminate(true);
        progressor.progressed("wait");
        progressor.log("note", new IllegalStateException("bad"));
        
        // \R splits on any line break, so the check works with both \n and \r\n.
        String[] lines = bytes.toString().split("\\R");
        // Progress prints the message and the count over the maximum.
        assertEquals("Progress: copy (1/3)", lines[0]);
        // In indeterminate mode no count is printed.
        assertEquals("Progressed indeterminated: wait", lines[1]);
        assertEquals("Log: note", lines[2]);
        // The exception line uses the Throwable.toString form, class name then message.
        assertEquals("Exception: java.lang.IllegalStateException: bad", lines[3]);
    }
    
    @Test
    public void slf4jProgressorLogsAtChosenLevel() throws Exception {
        
        List<String> calls = new ArrayList<String>();
        // A dynamic proxy implements Logger and records each call as method name plus first
        // argument; returning null is fine for its void methods.
        Logger logger = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Logger.class },
            (proxy, method, args) -> {
                calls.add(method.getName() + " " + args[0]);
                return null;
            });
        
        // values() gives the levels in declaration order, so the expected array also fixes that
        // order.
        for (SLF4JProgressor.Level level : SLF4JProgressor.Level.values()) {
            new SLF4JProgressor(logger, level).log("msg");
        }
        assertArrayEquals(new String[] { "error msg", "warn msg", "info msg", "debug msg", "trace msg" },
            calls.toArray());
        
        calls.clear();
        SLF4JProgressor progressor = new SLF4JProgressor(logger);
        progressor.setMaximum(5);
        progressor.progressed("step");
        // The constructor without a level logs at info, with the count appended as "(1/5)".
        assertEquals("info step (1/5)", calls.get(0));
    }
    
}
