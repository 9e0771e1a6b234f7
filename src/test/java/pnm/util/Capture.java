/*
 * Swaps System.out or System.err for an in-memory stream while an action runs, then returns the
 * text it caught.
 */
package pnm.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs an action and returns what it printed, where Audit prints. */
class Capture {
    interface Action {
        void run() throws Exception;
    }

    static String stdout(Action action) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer, so nothing is left unread in the
        // PrintStream.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            // The old stream comes back even when the action throws, so later tests print
            // normally.
            System.setOut(old);
        }
        return buffer.toString();
    }

    static String stderr(Action action) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setErr(old);
        }
        return buffer.toString();
    }
}
