/*
 * Checks that a Timer delivers its event once after the delay, refuses a second setTimer while it
 * is set, and delivers nothing after resetTimer.
 */
package pnm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TimerTest {
    @Test
    void timerDeliversOnceUnlessReset() throws Exception {
        TestObject object = new TestObject(null, null);
        AtomicInteger fired = new AtomicInteger();
        AtomicInteger refused = new AtomicInteger();
        AtomicInteger cancelled = new AtomicInteger();
        Timer timer = new Timer();
        Timer resetTimer = new Timer();
        String err = Capture.stderr(() -> {
            timer.setTimer(1, new PnmEvent("go", null, fired::incrementAndGet), object);
            // The timer is still set, so this call is refused with an error and its callback never
            // runs.
            timer.setTimer(1, new PnmEvent("go", null, refused::incrementAndGet), object);
        });
        assertTrue(err.contains("Tried to set timer while timer already set"), err);
        resetTimer.setTimer(1, new PnmEvent("go", null, cancelled::incrementAndGet), object);
        resetTimer.resetTimer();

        // All timers were due after 1 s. Once "stay" has been handled, state B shows that exactly
        // one "go" arrived, moving A to B, and the counts show which callback ran.
        Thread.sleep(1500);
        TestObject.send(object, "stay");
        assertEquals(1, fired.get());
        assertEquals(0, refused.get());
        assertEquals(0, cancelled.get());
        assertEquals("B", object.getCurrentState());
    }
}
