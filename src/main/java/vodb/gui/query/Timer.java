package vodb.gui.query;

import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

/**
 * An elapsed timer.  Will calculate elapsed time since start in mm:ss
 * format.  First reading is 00:00, not 00:01
 */
public class Timer extends SwingWorker<String, Object> {
    
    private JLabel label;
    private String finalTime = null;

    public Timer(JLabel l) {
    	label = l;
    }
    
	/**
	 * This method is invoked by this worker's execute() method.  Updates the
	 * label with the elapsed time once per second until interrupted.
	 * 
	 * @return an empty string when the timer is interrupted.
	 */
	@Override
	protected String doInBackground() throws Exception {
		// The label starts at "00:00", which is also what getFinalTime() returns if it is called
		// before the first tick.
		String time = "00:00";
		
		long startTime = System.currentTimeMillis();		
		while (true) {
			// This is set before the interrupt check, so after an interrupt finalTime holds the
			// last value shown.
			finalTime = time;
			if (Thread.currentThread().isInterrupted()) return("");
			long endTime = System.currentTimeMillis();
			long millis = endTime - startTime;
			// Seconds are the remainder after whole minutes. For example, 125300 ms gives 2
			// minutes and 125-120=5 seconds, so "02:05". Minutes are not wrapped at 60.
			time = String.format("%02d:%02d",
				    TimeUnit.MILLISECONDS.toMinutes(millis),
				    TimeUnit.MILLISECONDS.toSeconds(millis) - 
				    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
			);
			label.setText(""+time);
			// An interrupt during sleep throws InterruptedException and ends the loop, instead of
			// returning "".
			Thread.sleep(1000);
		}
	}
	
	public String getFinalTime() {
		// The label is reset to the last recorded time, overwriting any later tick.
		label.setText(""+finalTime);
		return(finalTime);
	}

}
