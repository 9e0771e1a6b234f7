/*
 * Carries an event name and its attribute values to a PnmActiveObject, with an optional callback
 * that receiveEvent invokes after handling, whatever the outcome.
 */
package pnm.util;

public class PnmEvent {
    protected String _eventName;
    protected Object[] _attributeValues;
    protected PnmEventCallback _callback;

    public PnmEvent(String eventName, Object[] values)
    {
	_eventName = eventName;
        _attributeValues = values;
        _callback = null;
    }

    public PnmEvent(String eventName, Object[] values, PnmEventCallback cb)
    {
	_eventName = eventName;
        _attributeValues = values;
        _callback = cb;
    }

    public String getEventName()
    {
        return _eventName;
    }

    public Object[] getAttributeValues()
    {
	return _attributeValues;
    }

    public String toString()
    {
	return _eventName;
    }

    /**
     * A callback failure is logged under the callback's class name and not rethrown, so the
     * caller's event loop keeps running.
     */
    public void invokeCallback()
    {
        // Catch failures so that they don't stop anything else
        if (_callback != null) {
		try {
		    _callback.eventCallback();
		} catch (Exception e) {
                    Audit.error(_callback.getClass().toString(), e.getMessage());
		}
        }
    }
}
