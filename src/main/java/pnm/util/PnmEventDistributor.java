/*
 * Passes an event to its destination's getEvent, or logs an error and drops it when the
 * destination is null.
 */
package pnm.util;

public class PnmEventDistributor
{

    public static void generateEvent(PnmEvent event, PnmActiveObject destination)
    {
        if(null != destination)
        {
            destination.getEvent(event);
        }
        else
        {
            Audit.error("PnmEventDistributor", "Cannot distribute event to empty destination.");
         }
    }
}
