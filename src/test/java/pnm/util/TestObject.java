package pnm.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An active object as a caller writes one: it starts its own thread unless it is a child, and its
 * setState records each state it is given, with the values and the thread. A value "throw" makes
 * setState throw.
 */
class TestObject extends PnmActiveObject {
    static final String[][] FSM = {
        {"A", "go", "B"},
        {"B", "go", "A"},
        {"B", "stay", "I"},
        {"B", "halt", "C"},
    };
    final List<String> states = new Vector<String>();

    TestObject(PnmActiveObject parent, String createState) {
        setFSM(FSM);
        m_parentObject = parent;
        _createState = createState;
        if (parent == null) {
            _thread = new Thread(this, "testobject");
            _thread.start();
        }
    }

    protected void setState(String state, Object[] eaa) {
        if (eaa != null && eaa.length > 0 && "throw".equals(eaa[0])) {
            throw new IllegalStateException("setState failed");
        }
        setCurrentState(state);
        states.add(state + Arrays.toString(eaa) + "@" + Thread.currentThread().getName());
    }

    /** Sends the event with a counting callback, waits for the first run and returns the count. */
    static AtomicInteger send(PnmActiveObject target, String name, Object... values) throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        PnmEventDistributor.generateEvent(new PnmEvent(name, values, () -> {
            runs.incrementAndGet();
            done.countDown();
        }), target);
        assertTrue(done.await(5, TimeUnit.SECONDS), "event " + name + " was not handled");
        return runs;
    }
}
