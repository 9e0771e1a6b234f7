package pnm.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

/**
 * One-shot timer with at most one pending task, which delivers its event through
 * PnmEventDistributor.
 */
public class Timer
{
	class MyTimerTask extends TimerTask
	{
		private Timer _parent = null;
		private PnmEvent _eventLabel = null;
		private PnmActiveObject _target = null;
		
		public MyTimerTask(Timer parent, PnmEvent label, PnmActiveObject target)
		{
			_parent = parent;
			_eventLabel = label;
			_target = target;
			Audit.audit(Audit.APPL_IFC_LEVEL, Timer.FILE, "MyTimerTask created: " + this);
		}

		public void run()
		{
			Audit.audit(Audit.APPL_IFC_LEVEL, Timer.FILE, (new SimpleDateFormat("HH:mm:ss")).format(new Date()) + " Timer fired for " + this);
			// Locks the outer Timer, like setTimer and resetTimer. The state is reset before
			// delivery, so the target's handling can set the timer again. A task that was reset,
			// or replaced, while it waited for the lock delivers nothing.
			synchronized (_parent) {
				if (_parent._task != this || _parent._state != Timer.SET_STATE) return;
				_parent._state = Timer.RESET_STATE;
				PnmEventDistributor.generateEvent(_eventLabel, _target);
			}
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Event: ");
			sb.append(_eventLabel);
			sb.append(", Target: ");
			sb.append(_target);
			return sb.toString();
		}
	}
	
	public static final String FILE = "Timer.java";
	public static final int SET_STATE = 1;
	public static final int RESET_STATE = 2;
	
	private java.util.Timer _timer = null;
	private MyTimerTask _task = null;
	private int _state = Timer.RESET_STATE;

	public Timer()
	{
		// Daemon thread, so a pending timer does not keep the JVM alive.
		_timer = new java.util.Timer(true);
		Audit.audit(Audit.APPL_IFC_LEVEL, Timer.FILE, "Timer created");
	}

	public synchronized void setTimer(int seconds, PnmEvent eventLabel, PnmActiveObject target)
	{
		// A second set while one is pending is refused and logged; the first keeps running.
		if (_state == Timer.SET_STATE) {
			Audit.error("Timer", "Tried to set timer while timer already set");
		}

		// If timer unset, then set the timer task
		else {
			_state = Timer.SET_STATE;
			_task = new MyTimerTask(this, eventLabel, target); 
			// Seconds to milliseconds, e.g. 30 becomes 30000.
			_timer.schedule(_task, seconds * 1000);
			Audit.audit(Audit.APPL_IFC_LEVEL, Timer.FILE, (new SimpleDateFormat("HH:mm:ss")).format(new Date()) + " Timer set for " + _task + ", Duration: " + seconds);
		}
	}
	
	public synchronized void resetTimer()
	{
	
		if (_state != Timer.RESET_STATE) {
			_task.cancel();
			_state = Timer.RESET_STATE;
			Audit.audit(Audit.APPL_IFC_LEVEL, "Timer", "Timer reset for " + _task);
		}

		// Should not really happen unless someone doesn't test for what state they're at
		else {
			Audit.audit(Audit.APPL_IFC_LEVEL, "Timer", "Tried to reset timer while timer not set");
		}
	}

}
