package pnm.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * Runs events one at a time on the object's own thread. The FSM table rows are {state, event, next
 * state}.
 */
public abstract class PnmActiveObject implements Runnable {
    // Use this parameter to pass state to the attribute setting methods
    protected String _createState = null;
    protected Vector _eventList = new Vector();
    private String _currentState;
    protected boolean _toStop = false;
    /**
     * True while the thread is draining the queue; getEvent calls notify only when it is false.
     */
    protected boolean _lock = true;
    protected String _className;
    private String[][] _fsm;
    protected Thread _thread = null;
    protected PnmActiveObject m_parentObject = null;

    protected void setFSM(String[][] fsm){
	_fsm = fsm;
	// The first row's state is the initial state, so the table needs at least one row.
	_currentState = _fsm[0][0];
    }

  public Thread getThread() { return _thread; }

	public String getCurrentState()
	{
		return _currentState;
	}

	public void stopFSM()
	{
		Audit.audit(Audit.APPL_IFC_LEVEL, getClass().getName(), "Called stopFSM");
		_toStop = true;
	}

	public void run() {
		_className = getClass().getName();

		// Allows delayed start
		if(_createState != null) {
			// The delayed create state is applied, with no attributes, before any queued event.
			setState(_createState, null);
		}
				while (true) {
					// Try and handle events
					// if not, wait.
					_lock = true;

					while(_eventList.size() > 0) {
						try {
							PnmEvent event = (PnmEvent)_eventList.firstElement();
							// An exception from one event is logged with its stack trace, and the
							// loop goes on to the next event.
							_eventList.removeElementAt(0);
							receiveEvent(event);
						}

						catch(Exception e) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							e.printStackTrace(pw);
							Audit.error(_className,"Object Exception Thrown : " + sw.toString());
							pw.close();
						}
					}

					// Checked only after the queue is empty. stopFSM does not notify, so a waiting
					// thread stops only after the next event wakes it.
					if(_toStop)
						break;


					// Suspend thread if no events in queue
					synchronized (this) {
					  // Rechecked under the monitor so the thread does not sleep when an event
					  // arrived after the drain loop.
					  if(_eventList.size() == 0) {
						  try {
								_lock = false;
								wait();
							} catch (Exception e) {
							}
					  }
					}
				}
    }

    protected void setCurrentState(String currentState){
	_currentState = currentState;
    }

    public String getNextState(String eventString){
	String newState = null;
	boolean found = false;
	// The first matching row wins; null when no row matches.
	for(int i=0; i<_fsm.length && !found; i++){
	    if(_fsm[i][0].equals(_currentState) && _fsm[i][1].equals(eventString)){
		found = true;
		newState = _fsm[i][2];
	    }
	}
	return newState;
    }

    public void getEvent (PnmEvent event){
		PnmEvent childEvent;

		// If child object, pass to parent and wrap with child's destination
		if (m_parentObject != null) {
			// A child has no queue of its own; events go to the parent's thread, wrapped with the
			// child as destination.
			childEvent = new PnmChildEvent(event, this);
			m_parentObject.getEvent(childEvent);
		}

		// If not child, object must be thread or error...
		else {
			if (_thread == null) {
				Audit.error(getClass().getName(), "getEvent called on non-thread");

				// Try and process the event without passing it to the queue
				receiveEvent(event);
			}

			// Object is thread
			else {
				_eventList.addElement(event);
				synchronized (this) {
					if(_lock == false) {
						notify();
					}
				}
			}
		}
    }

    public void receiveEvent(PnmEvent event){
	// Received names / values of the event
	    
	String eventString = event.getEventName();
	Object[] eaa = event.getAttributeValues();
		// If event is a child event, then just pass it on to child's destination
	if (event instanceof PnmChildEvent) {
            PnmChildEvent childEvent = (PnmChildEvent)event;
            PnmActiveObject childDestination = childEvent.getChildDestination();
            // The unwrapped copy has no callback, so the original callback runs only once, below.
            PnmEvent modifiedEvent = new PnmEvent(eventString, eaa);
            childDestination.receiveEvent(modifiedEvent);
		}

		// If event was not for a child, then process it as normal
		else {
	    	String nextState = getNextState(eventString);
	    	// "C" and missing rows are illegal transitions, "I" means ignore, and anything else is
	    	// the next state name.
	    	if(nextState == null || nextState.equals("C")){
				Audit.error(getClass().getName(), "Illegal transition - State : " + _currentState + " Event : " + eventString);
	    	}
	    	else if(nextState.equals("I")) {
				Audit.audit(Audit.APPL_IFC_LEVEL, getClass().getName(), "Ignore Event : " + eventString + " State : " + _currentState);
	    	}
	    	else {
				Audit.audit(Audit.APPL_IFC_LEVEL, getClass().getName(), "Receive Event : " + eventString + " State : " + _currentState + " Next State : " + nextState);
                setState(nextState, eaa);
	    	}
		}

		// Make sure any callback is invoked regardless of what happened to the request
		event.invokeCallback();
    }

    protected abstract void setState(String state, Object[] eaa);
}
