package pnm.example;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pnm.util.Audit;
import pnm.util.Database;
import pnm.util.PnmActiveObject;
import pnm.util.PnmEvent;
import pnm.util.PnmEventCallback;
import pnm.util.PnmEventDistributor;
import pnm.util.Timer;
import pnm.util.Translator;

/**
 * A caller's part: an active object with a child, events, a timer, a translation and database
 * work through the stand-in InterClient driver (H2 behind it). Run from the project root:
 * mvn -B -q test-compile exec:java
 */
public class Example {

	/** A door whose state follows the FSM table; one without a parent runs its own thread. */
	static class Door extends PnmActiveObject {
		private static final String[][] FSM = {
			{"CLOSED", "open", "OPEN"},
			{"CLOSED", "close", "I"},
			{"OPEN", "close", "CLOSED"},
			{"OPEN", "open", "C"},
		};
		private String _name;

		Door(String name, PnmActiveObject parent) {
			_name = name;
			setFSM(FSM);
			m_parentObject = parent;
			if (parent == null) {
				_thread = new Thread(this, name);
				_thread.start();
			}
		}

		protected void setState(String state, Object[] eaa) {
			setCurrentState(state);
			System.out.println(_name + " is " + state + " " + Arrays.toString(eaa) + " on thread " + Thread.currentThread().getName());
		}
	}

	public static void main(String[] args) throws Exception {
		Audit.initAudit(1, "example");
		Audit.setAuditOn(Audit.APPL_LEVEL);
		Audit.audit(Audit.APPL_LEVEL, "Example", "audit is on");

		// Active objects: a front door with its own thread, and a back door routed through it
		Door front = new Door("front", null);
		Door back = new Door("back", front);
		final CountDownLatch closed = new CountDownLatch(1);
		PnmEventDistributor.generateEvent(new PnmEvent("open", new Object[] {"by Ann"}, new PnmEventCallback() {
			public void eventCallback() {
				System.out.println("callback: the front door handled 'open'");
			}
		}), front);
		PnmEventDistributor.generateEvent(new PnmEvent("open", new Object[] {"by Bob"}), back);
		PnmEventDistributor.generateEvent(new PnmEvent("open", null), front);
		new Timer().setTimer(1, new PnmEvent("close", new Object[] {"by the timer"}, new PnmEventCallback() {
			public void eventCallback() {
				closed.countDown();
			}
		}), front);
		closed.await(5, TimeUnit.SECONDS);
		System.out.println("front door: " + front.getCurrentState() + ", back door: " + back.getCurrentState());
		front.stopFSM();
		PnmEventDistributor.generateEvent(new PnmEvent("close", null), front);
		front.getThread().join(5000);

		// Translation from a properties file
		Translator.createDefaultTranslator("example/", "messages.properties");
		System.out.println("GREETING: " + Translator.defaultTranslate("GREETING"));

		// Database through the stand-in InterClient driver
		String url = "jdbc:interbase:mem:orders;DB_CLOSE_DELAY=-1";
		Database.createDefaultDb(url, "sysdba", "masterkey");
		Database.createReadOnlyDb(url, "sysdba", "masterkey");
		Database db = Database.getDefaultDb();
		Object[] error = new Object[1];
		Vector<Object> order = new Vector<Object>(Arrays.asList(1, "lamp", null));
		db.startTransaction();
		db.dbUpdate("CREATE TABLE orders (id INT PRIMARY KEY, item VARCHAR(40), note VARCHAR(40))", null, error);
		int rc = db.dbUpdate("INSERT INTO orders VALUES (?, ?, ?)", order, error);
		db.commit();
		System.out.println("insert: " + (rc == Database.SUCCESS ? "SUCCESS" : "FAIL"));

		Object[] row = new Object[3];
		rc = db.dbGetOneRow("SELECT id, item, note FROM orders WHERE id = ?", row, new Vector<Object>(Arrays.asList(1)));
		System.out.println("dbGetOneRow: " + (rc == Database.SUCCESS ? "SUCCESS " + Arrays.toString(row) : rc));

		db.startTransaction();
		if (db.dbUpdate("INSERT INTO orders VALUES (?, ?, ?)", order, error) == Database.FAIL) {
			System.out.println("second insert failed: " + error[0] + ": " + Translator.defaultTranslate((String) error[0]));
		}
		db.rollback();
		Database.shutdown();
		System.out.println("done");
	}
}
