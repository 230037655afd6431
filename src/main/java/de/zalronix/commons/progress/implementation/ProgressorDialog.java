/*
 * Shows progress in a small non-modal, always-on-top Swing dialog with a progress bar and, when
 * estimated is set, a label with the remaining time. Step calls move the bar, and each progressed
 * call also feeds the time since the previous step into the estimate. Closing the window asks for
 * confirmation, then notifies the abort listeners, marks the dialog aborted and disposes it, after
 * which isAborted returns true. The log methods do nothing, and messages appear as text painted on
 * the bar.
 */
package de.zalronix.commons.progress.implementation;

import de.zalronix.commons.progress.AbortListener;
import de.zalronix.commons.progress.Progressor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ProgressorDialog extends JDialog
		implements Progressor, WindowListener
{
	private final JProgressBar progressBar;
	private JLabel jLabelEstimated;
	private long sumTime = 0;
	private final boolean estimated;
	private long timestamp;
	private boolean aborted = false;
	private int maximum;
	private List<AbortListener> abortListener = new ArrayList<>();

	public ProgressorDialog(String txt)
	{
		this(txt, false);
	}

	public ProgressorDialog(String txt, boolean estimated)
	{
		this(null, txt, estimated);
	}

	/**
	 * The close operation does nothing, so windowClosing alone decides, through its confirmation,
	 * whether the dialog goes away. The estimated variant stacks the bar above the label;
	 * otherwise the box layout is horizontal with the bar alone.
	 */
	public ProgressorDialog(Frame owner, String title, boolean estimated)
	{
		super(owner);

		setTitle(title);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		setModal(false);
		setAlwaysOnTop(true);
		setResizable(false);
		this.estimated = estimated;
		// The first step's time is measured from construction.
		timestamp = System.currentTimeMillis();

		if (estimated)
		{
			setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
			jLabelEstimated = new JLabel("Estimated Time: ...");
			jLabelEstimated.setAlignmentX(Component.CENTER_ALIGNMENT);
			jLabelEstimated.setBorder(new EmptyBorder(20, 20, 20, 20));

		}
		else
		{
			setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
		}

		progressBar = new JProgressBar();
		progressBar.setMinimum(0);

		add(progressBar);

		if (estimated)
			add(jLabelEstimated);

		setSize(400, 150);
	}

	public ProgressorDialog(String title, boolean estimated, Component owner)
	{
		// Built without an owner frame and then only positioned next to the given component.
		this(title, estimated);
		setLocationRelativeTo(owner);
	}

	/**
	 * The running sum of step times divided by the bar value gives the mean time per step, and
	 * that mean times the steps left gives the remaining milliseconds; a bar value of 0 leaves the
	 * estimate at 0. For example, 120000 ms over 4 of 10 steps is 30000 ms each, and 6 steps left
	 * make 180000 ms, shown as "Estimated Time: 3 min.".
	 */
	private void setEstimated(long time)
	{
		sumTime += time;
		long averageTime = 0;

		if (progressBar.getValue() != 0)
		{
			averageTime = sumTime / progressBar.getValue();
		}

		long allTime = averageTime
			* (progressBar.getMaximum() - progressBar.getValue());

		long minutes = (allTime / 1000) / 60;

		long hours = 0;
		long days = 0;
		long remainder = 0;

		String estimated = null;

		// From 60 minutes up the text shows hours and minutes, so 125 min is 2 hrs. 5 mins. From
		// 24 hours it adds days, so 1560 min is 1 days 2 hrs. 0 mins. Below 60 minutes the last
		// branch overrides both.
		if (minutes >= 60)
		{
			hours = (long) Math.floor(minutes / 60.0);
			remainder = (long) Math.ceil(minutes % 60);

			minutes = remainder;
			estimated = "Estimated Time: " + hours + " hrs. " + minutes
				+ " mins.";
		}

		if (hours >= 24)
		{
			days = (long) Math.floor(hours / 24.0);
			remainder = (long) Math.ceil(hours % 24);

			hours = remainder;
			estimated = "Estimated Time: " + days + " days " + hours
				+ " hrs. " + minutes + " mins.";
		}

		if (((allTime / 1000) / 60) < 60)
		{
			long t = (allTime / 1000) / 60;
			if (t < 1)
				estimated = "Estimated Time: < 1 minute";
			else
				estimated = "Estimated Time: " + t + " min.";
		}

		jLabelEstimated.setText(estimated);
	}

	public void setValue(int value)
	{
		progressBar.setValue(value);
	}

	public void setValue(int value, String text)
	{
		setValue(value);
		try
		{
			setMessage(text);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setIndeterminate(boolean b)
	{
		progressBar.setIndeterminate(b);
	}

	@Override
    public void windowActivated(WindowEvent e)
	{

	}

	@Override
    public void windowClosed(WindowEvent e)
	{

	}

	@Override
    public void windowClosing(WindowEvent e)
	{
		int res = JOptionPane.showConfirmDialog(this, "Really abort operation?",
			"", JOptionPane.YES_NO_OPTION);

		// On yes, every registered listener runs first with its errors printed; then the dialog is
		// marked aborted and disposed. On no, the dialog stays open.
		if (res == JOptionPane.YES_OPTION)
		{
			for (AbortListener listener : abortListener)
			{
				try
				{
					listener.abort();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			aborted = true;
			dispose();
		}
	}

	@Override
    public void windowDeactivated(WindowEvent e)
	{

	}

	@Override
    public void windowDeiconified(WindowEvent e)
	{

	}

	@Override
    public void windowIconified(WindowEvent e)
	{

	}

	@Override
    public void windowOpened(WindowEvent e)
	{

	}

	// Shows or hides the dialog later on the event thread, in call order, so the caller is not
	// blocked.
	@Override
	public void setVisible(final boolean b)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				ProgressorDialog.super.setVisible(b);
			}
		});
	}

	@Override
	public void clearLog()
	{
	}

	@Override
	public void log(String msg)
	{
	}

	@Override
	public void log(Throwable ex)
	{
	}

	@Override
	public void log(String msg, Throwable ex)
	{
	}

	@Override
	public void reset()
	{
		setValue(0);
	}

	@Override
	public void addAbortListener(AbortListener abort)
	{
		abortListener.add(abort);
	}

	@Override
	public void removeAbortListener(AbortListener abort)
	{
		abortListener.remove(abort);
	}

	@Override
	public void setMaximum(int max) throws Exception
	{
		maximum = max;
		progressBar.setMaximum(max);
	}

	@Override
	public void setMessage(String text) throws Exception
	{
		// With string painting on, the bar shows this text in place of its percentage.
		progressBar.setStringPainted(true);
		progressBar.setString(text);
	}

	@Override
	public void progressed() throws Exception
	{
		int value = progressBar.getValue();
		progressBar.setValue(value + 1);

		if (estimated)
		{
			long time = System.currentTimeMillis() - timestamp;
			timestamp = System.currentTimeMillis();
			setEstimated(time);
		}
	}

	@Override
	public void progressed(String text) throws Exception
	{
		progressed();
		setMessage(text);
	}

	@Override
	public void setDone(String text) throws Exception
	{
		// maximum mirrors the bar's maximum, so done fills the bar; it is 0 if setMaximum was
		// never called.
		setValue(maximum);
		setMessage(text);
	}

	@Override
	public boolean isAborted()
	{
		return aborted;
	}

}
