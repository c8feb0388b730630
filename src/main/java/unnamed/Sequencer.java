package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * clock of the sprite engine: while running, every period ms the view is refreshed and a tick
 * event (mode 1) is queued to script.
 */
public class Sequencer
{
	// running timer, null when stopped
	private Timer timer = null;

	// start or restart with a period in ms, or stop with 0
	public void setPeriod(int period)
	{
		// stop running timer
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		// start new timer
		if (period > 0)
		{
			timer = new Timer();
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					// redraw
					SpriteEngine.callback.refreshView();
					// tick event
					SpriteEngine.callback.queueBatch("SpriteV01", 1, SpriteEngine.instance, null);
				}
			}, period, period);
		}
	}
}
