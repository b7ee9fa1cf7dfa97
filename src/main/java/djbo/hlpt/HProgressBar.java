package djbo.hlpt;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * Class for displaying a progress bar.
 * <p>
 * Instantiation actually counts as starting a task.
 * <p>
 * The task is run on a separate thread and an instance of the ProgressMonitorable
 * class must be provided.
 */
final class HProgressBar {
	// Members ...................................................................................
	
	private final ProgressMonitor monitor;
	private final Thread task;
	private final ProgressMonitorable monitorable;
	private final Object[] taskArgs;
	private final HProgressBar self;
	private final HFrm frame;
	private String noteFormat;
	
	// Constructor ...............................................................................
	
	/**
	 * Starts the Progress bar.
	 */
	HProgressBar(ProgressMonitorable monitorable, Component parent, HFrm frame,
			String title, String noteFormat, int min, int max, Object[] taskArgs) {
		
		this.frame = frame;
		this.taskArgs = taskArgs;
		this.monitorable = monitorable;
		
		self = this; // To allow us to refer to it within an anonymous Thread
		
		// Create the progress dialog
		monitor = new ProgressMonitor(parent, title, "", min, max);
		// Both delays are zero so the dialog opens immediately, even for short tasks.
		monitor.setMillisToDecideToPopup(0); // Popup immediately
		monitor.setMillisToPopup(0); // Popup immediately
		this.noteFormat = noteFormat;
		
		// Create a thread to run the task that can update the monitor
		task = new Thread() {
			@Override
			public void run() {
				try {
					// Do the progress task
					updateProgress(monitor.getMinimum());
					
					// Errors thrown by the task are reported through the frame instead of ending
					// the thread silently.
					HProgressBar.this.monitorable.process(self, HProgressBar.this.taskArgs);
				}
				catch (Exception e) { HProgressBar.this.frame.showError("Error running task", e); }
			}
		};
		
		task.start();
	}
	
	// Utility ...................................................................................
	
	/**
	 * Called by the task to report progress.
	 */
	final void updateProgress(int value) {
		monitor.setProgress(value);
		// The note format receives the progress value as its only argument.
		monitor.setNote(String.format(noteFormat, value));
	}
	
	/**
	 * Called by the task to check cancel status.
	 */
	final boolean isCancelled() { return monitor.isCanceled(); }
}
