/*
 * Checks how PnmActiveObject runs TestObject through its FSM table and its queue. Legal events
 * reach setState on the object's own thread. A table target "I" is dropped silently, while a "C"
 * target or a missing row is reported on standard error. A throwing setState or callback is
 * reported and later events still run. Tests also cover the create state, stopFSM, callbacks and
 * child events.
 */
package pnm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ActiveObjectTest {
    @Test
    void eventsFollowTheFsmTable() throws Exception {
        TestObject object = new TestObject(null, null);
        TestObject.send(object, "go", "x");
        assertEquals("B", object.getCurrentState());
        // The entry carries the values and the thread name "testobject", so setState ran on the
        // object's own thread and not on the test's.
        assertEquals(Arrays.asList("B[x]@testobject"), object.states);

        // From B, "stay" maps to "I" and is dropped without a message, "halt" maps to "C" and
        // "missing" has no row. The last two are reported as illegal; none of the three changes
        // the state or calls setState.
        String err = Capture.stderr(() -> {
            TestObject.send(object, "stay");
            TestObject.send(object, "halt");
            TestObject.send(object, "missing");
        });
        assertEquals("B", object.getCurrentState());
        assertEquals(1, object.states.size());
        assertTrue(err.contains("Illegal transition - State : B Event : halt"), err);
        assertTrue(err.contains("Illegal transition - State : B Event : missing"), err);
        assertFalse(err.contains("Event : stay"), err);

        err = Capture.stderr(() -> {
            // This event is sent without waiting. setState throws before setCurrentState, so the
            // state stays B; the following "go" still runs and moves B to A.
            PnmEventDistributor.generateEvent(new PnmEvent("go", new Object[] {"throw"}), object);
            TestObject.send(object, "go", "y");
        });
        assertTrue(err.contains("setState failed"), err);
        assertEquals("A", object.getCurrentState());
    }

    @Test
    void createStateComesFirstAndStopEndsTheThread() throws Exception {
        TestObject object = new TestObject(null, "B");
        TestObject.send(object, "go", "x");
        // The create state "B" is given to setState with null values before any event, so "go"
        // then moves from B to A.
        assertEquals(Arrays.asList("Bnull@testobject", "A[x]@testobject"), object.states);

        object.stopFSM();
        // send still sees this event's callback run after stopFSM, and only then does the thread
        // end.
        TestObject.send(object, "go", "z");
        object.getThread().join(5000);
        assertFalse(object.getThread().isAlive());
    }

    @Test
    void callbacksRunOnceAfterHandling() throws Exception {
        TestObject object = new TestObject(null, null);
        AtomicInteger handled = TestObject.send(object, "go");
        // An event that is not in the table still runs its callback once.
        AtomicInteger illegal = TestObject.send(object, "missing");
        String err = Capture.stderr(() -> {
            // The callback's exception is printed on standard error, and the object goes on to
            // handle "stay".
            PnmEventDistributor.generateEvent(new PnmEvent("go", null, () -> {
                throw new IllegalStateException("callback failed");
            }), object);
            TestObject.send(object, "stay");
        });
        assertTrue(err.contains("callback failed"), err);
        assertEquals(1, handled.get());
        assertEquals(1, illegal.get());
        assertEquals("A", object.getCurrentState());

        AtomicInteger runs = new AtomicInteger();
        // With a null destination only the error is printed and the callback never runs; the count
        // is read after a later event has been handled.
        err = Capture.stderr(() -> PnmEventDistributor.generateEvent(new PnmEvent("go", null, runs::incrementAndGet), null));
        assertTrue(err.contains("Cannot distribute event to empty destination."), err);
        TestObject.send(object, "go");
        assertEquals(0, runs.get());
    }

    @Test
    void childEventsRunOnTheParentsThread() throws Exception {
        TestObject parent = new TestObject(null, null);
        TestObject child = new TestObject(parent, null);
        // The child starts no thread, yet its entry shows "testobject". This shows the event ran
        // on the parent's thread, and the callback the PnmChildEvent carried ran exactly once.
        AtomicInteger runs = TestObject.send(child, "go", "c");
        TestObject.send(parent, "go", "p");
        assertEquals(Arrays.asList("B[c]@testobject"), child.states);
        assertEquals("B", child.getCurrentState());
        assertEquals(Arrays.asList("B[p]@testobject"), parent.states);
        assertEquals(1, runs.get());
    }
}
