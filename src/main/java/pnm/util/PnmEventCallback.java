package pnm.util;

/**
 * Called once after the destination handled the event that carries it; see PnmEvent.invokeCallback.
 */
public interface PnmEventCallback {
    public void eventCallback();
}
