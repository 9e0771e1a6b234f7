package pnm.util;

/**
 * An event for a child object, queued on the parent's thread. It carries the wrapped event's name,
 * attribute values and callback; the parent's receiveEvent hands it on to the child destination.
 */
public class PnmChildEvent extends PnmEvent {
    protected PnmActiveObject _childDestination;

    public PnmChildEvent(PnmEvent event, PnmActiveObject childDestination)
    {
        super(event.getEventName(), event.getAttributeValues(), event._callback);
        _childDestination = childDestination;
    }

    public PnmActiveObject getChildDestination()
    {
        return _childDestination;
    }
}
