/*
 * Drives a ProgressorDialog on a display. The tests cover closing through the window button with a
 * confirmation, the order in which showing and hiding take effect, bar value and text, and the
 * time estimate label. close sends WINDOW_CLOSING on another thread while the test thread finds
 * the confirmation pane and answers it, because the dispatch does not return until the question is
 * answered.
 */
package de.zalronix.commons.progress.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.commons.progress.AbortListener;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Needs a display; the tests run under Xvfb. */
public class ProgressorDialogTest {
    
    /** Closes the dialog as its window button does, and answers "Really abort operation?". */
    private static void close(final ProgressorDialog dialog, final int answer) throws Exception {
        
        // A FutureTask, so the test can tell when closing has finished and get any exception it
        // threw.
        FutureTask<Void> closing = new FutureTask<Void>(
            () -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)), null);
        // A separate thread, because the dispatch stays busy until the confirmation is answered.
        new Thread(closing).start();
        
        JOptionPane pane = null;
        // Polls up to 200 times every 50 ms, about 10 seconds, for a showing JDialog whose first
        // content component is a JOptionPane.
        for (int i = 0; pane == null && i < 200; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog
                    && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                    pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                }
            }
        }
        assertNotNull("no confirmation asked", pane);
        assertEquals("Really abort operation?", pane.getMessage());
        // An effectively final copy for use in the lambda.
        JOptionPane confirm = pane;
        // The pane resets its value once it is shown, so an answer given before that is given again.
        for (int i = 0; !closing.isDone() && i < 100; i++) {
            // The answer is set on the event thread, every 100 ms and up to 100 times, until
            // closing is done.
            SwingUtilities.invokeAndWait(() -> confirm.setValue(Integer.valueOf(answer)));
            Thread.sleep(100);
        }
        // get rethrows what the dispatch threw, and fails after 10 seconds if it never ended.
        closing.get(10, TimeUnit.SECONDS);
    }
    
    @Test
    public void closingWithYesCallsListenersAndAborts() throws Exception {
        
        ProgressorDialog dialog = new ProgressorDialog("work");
        AtomicInteger called = new AtomicInteger();
        // The removed listener adds 100, so any call to it would show as a count of 100 or more.
        AbortListener removed = () -> called.addAndGet(100);
        dialog.addAbortListener(() -> called.incrementAndGet());
        dialog.addAbortListener(removed);
        dialog.removeAbortListener(removed);
        
        // Answering no runs no listener and leaves the dialog open and not aborted.
        close(dialog, JOptionPane.NO_OPTION);
        assertEquals(0, called.get());
        assertFalse(dialog.isAborted());
        
        // Answering yes runs the one remaining listener once, marks the dialog aborted and
        // disposes it.
        close(dialog, JOptionPane.YES_OPTION);
        assertEquals(1, called.get());
        assertTrue(dialog.isAborted());
        assertFalse(dialog.isDisplayable());
    }
    
    @Test
    public void showAndHideTakeEffectInCallOrder() throws Exception {
        
        ProgressorDialog dialog = new ProgressorDialog("work");
        dialog.setVisible(true);
        // An empty task on the event thread waits until work queued before it has run, so the
        // visibility check sees the effect of setVisible.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(dialog.isVisible());
        dialog.setVisible(true);
        // Showing and then hiding at once must end hidden, so the calls take effect in the order
        // made.
        dialog.setVisible(false);
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(dialog.isVisible());
        dialog.dispose();
    }
    
    @Test
    public void progressMovesBarAndShowsText() throws Exception {
        
        ProgressorDialog dialog = new ProgressorDialog("work");
        // The bar is the first content component.
        JProgressBar bar = (JProgressBar) dialog.getContentPane().getComponent(0);
        dialog.setMaximum(10);
        dialog.progressed();
        dialog.progressed("copying");
        // Two progressed calls give 2, and the text of the second becomes the bar's string.
        assertEquals(2, bar.getValue());
        assertEquals("copying", bar.getString());
        dialog.setDone("done");
        // setDone moves the bar to the maximum of 10.
        assertEquals(10, bar.getValue());
        assertEquals("done", bar.getString());
        dialog.dispose();
    }
    
    @Test
    public void estimatedDialogShowsTimeLeft() throws Exception {
        
        // With true, a label for the estimate is added as the second content component.
        ProgressorDialog dialog = new ProgressorDialog("work", true);
        JLabel estimate = (JLabel) dialog.getContentPane().getComponent(1);
        dialog.setMaximum(2);
        dialog.progressed();
        // One of two steps done almost at once leaves an estimate below a minute.
        assertEquals("Estimated Time: < 1 minute", estimate.getText());
        dialog.dispose();
    }
    
}
