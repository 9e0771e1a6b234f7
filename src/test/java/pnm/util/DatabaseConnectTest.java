/*
 * Checks that a Database whose connect fails retries MAX_RETRY times and stays unconnected, and
 * that shutdown rolls back work that was not committed.
 */
package pnm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class DatabaseConnectTest {
    @Test
    void failedConnectIsRetriedThenGivenUp() throws Exception {
        Database[] db = new Database[1];
        // IFEXISTS=TRUE makes H2 refuse to create the missing database, so every attempt fails and
        // prints one message each.
        String err = Capture.stderr(() -> db[0] = new Database("jdbc:interbase:mem:nosuchdb;IFEXISTS=TRUE", "sa", ""));
        assertFalse(db[0].isConnected());
        assertEquals(Database.MAX_RETRY, err.split("Unable to establish connection").length - 1, err);
    }

    @Test
    void shutdownRollsBackWhatWasNotCommitted() {
        String url = "jdbc:interbase:mem:shutdowntest;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=300";
        Database.createDefaultDb(url, "sa", "");
        Database db = Database.getDefaultDb();
        db.startTransaction();
        db.dbUpdate("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20))", null, null);
        db.dbUpdate("INSERT INTO item VALUES (1, 'kept')", null, null);
        db.commit();
        db.startTransaction();
        db.dbUpdate("UPDATE item SET name = 'changed' WHERE id = 1", null, null);

        // The UPDATE of row 1 is still uncommitted here.
        Database.shutdown();

        Database after = new Database(url, "sa", "");
        after.startTransaction();
        // LOCK_TIMEOUT=300 makes this fail quickly if the old transaction still held row 1. The
        // read below shows the committed name "kept".
        assertEquals(Database.SUCCESS, after.dbUpdate("UPDATE item SET id = 1 WHERE id = 1 AND name = 'kept'", null, null));
        Database.createReadOnlyDb(url, "sa", "");
        Object[] row = new Object[1];
        Database.getReadOnlyDb().dbGetOneRow("SELECT name FROM item WHERE id = 1", row, null);
        assertEquals("kept", row[0]);
        after.rollback();
    }
}
