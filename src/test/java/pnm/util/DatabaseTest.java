package pnm.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. LOCK_TIMEOUT=300
     * makes a blocked row lock fail after 300 ms, which the deadlock case depends on.
     */
    static final String URL = "jdbc:interbase:mem:databasetest;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=300";
    static Database db;

    /** Takes jdbc:tracking:<rest> to the stand-in at jdbc:interbase:<rest> and keeps each statement prepared. */
    static class TrackingDriver implements Driver {
        /**
         * The list is never cleared and the last test asserts its exact size, so any other
         * connection through this driver would change that count.
         */
        static final List<Statement> prepared = new ArrayList<>();

        public Connection connect(String url, Properties info) throws java.sql.SQLException {
            if (!acceptsURL(url)) return null;
            Connection connection = DriverManager.getConnection(url.replace("tracking", "interbase"), info);
            // Each Statement a Connection method returns is recorded, so the test can later check
            // that Database closed it.
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                try {
                    Object result = method.invoke(connection, args);
                    if (result instanceof Statement) prepared.add((Statement) result);
                    return result;
                } catch (InvocationTargetException e) {
                    // Passing on the real cause keeps the SQLException type that Database sorts
                    // its errors by, instead of a reflection wrapper.
                    throw e.getCause();
                }
            });
        }

        public boolean acceptsURL(String url) { return url.startsWith("jdbc:tracking:"); }
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
        public int getMajorVersion() { return 1; }
        public int getMinorVersion() { return 0; }
        public boolean jdbcCompliant() { return false; }
        public Logger getParentLogger() { return null; }
    }

    /**
     * Database takes its bind values as a Vector; a null entry is bound as SQL NULL, as the row
     * read back in writesAndReadsRows shows.
     */
    static Vector<Object> params(Object... values) {
        return new Vector<Object>(Arrays.asList(values));
    }

    @BeforeAll
    static void createTables() {
        Database.createDefaultDb(URL, "sa", "");
        Database.createReadOnlyDb(URL, "sa", "");
        db = Database.getDefaultDb();
        db.startTransaction();
        db.dbUpdate("CREATE TABLE parent (id INT PRIMARY KEY, name VARCHAR(20), note VARCHAR(20))", null, null);
        // child references parent, so inserting a child with an unknown parent_id gives a foreign
        // key error.
        db.dbUpdate("CREATE TABLE child (id INT PRIMARY KEY, parent_id INT REFERENCES parent(id))", null, null);
        db.commit();
    }

    @Test
    void writesAndReadsRows() {
        db.startTransaction();
        assertEquals(Database.SUCCESS, db.dbUpdate("INSERT INTO parent VALUES (?, ?, ?)", params(1, "one", null), null));
        db.commit();

        Database readOnly = Database.getReadOnlyDb();
        Object[] row = new Object[3];
        assertEquals(Database.SUCCESS, readOnly.dbGetOneRow("SELECT id, name, note FROM parent WHERE id = ?", row, params(1)));
        // Columns come back as strings, so INT id 1 reads as "1", while SQL NULL stays null.
        assertArrayEquals(new Object[] {"1", "one", null}, row);
        assertEquals(Database.NO_RECORD, readOnly.dbGetOneRow("SELECT id FROM parent WHERE id = ?", new Object[1], params(99)));
        assertEquals(Database.FAIL, readOnly.dbGetOneRow("SELECT id FROM nowhere", new Object[1], null));
    }

    @Test
    void failedUpdatesGiveErrorKeys() {
        Object[] error = new Object[1];
        db.startTransaction();
        // Row 20 is committed here only so the next insert meets an existing key.
        db.dbUpdate("INSERT INTO parent VALUES (?, ?, ?)", params(20, "twenty", "n"), error);
        db.commit();

        db.startTransaction();
        assertEquals(Database.FAIL, db.dbUpdate("INSERT INTO parent VALUES (?, ?, ?)", params(20, "again", "n"), error));
        assertEquals("DATABASE_PRIMARY_KEY_VIOLATION", error[0]);
        assertEquals(Database.FAIL, db.dbUpdate("INSERT INTO child VALUES (?, ?)", params(1, 999), error));
        assertEquals("DATABASE_FOREIGN_KEY_VIOLATION", error[0]);
        assertEquals(Database.FAIL, db.dbUpdate("UPDATE nowhere SET name = ?", params("x"), error));
        assertEquals("DATABASE_GENERIC_DB_ERROR", error[0]);
        db.rollback();

        // A fresh transaction holds the row, so the other one times out on its lock
        Database holder = new Database(URL, "sa", "");
        Database waiter = new Database(URL, "sa", "");
        holder.startTransaction();
        assertEquals(Database.SUCCESS, holder.dbUpdate("UPDATE parent SET name = ? WHERE id = ?", params("held", 20), error));
        waiter.startTransaction();
        assertEquals(Database.FAIL, waiter.dbUpdate("UPDATE parent SET name = ? WHERE id = ?", params("waits", 20), error));
        assertEquals("DATABASE_DEADLOCK", error[0]);
        waiter.rollback();
        // Rolling back both releases the lock and keeps row 20 unchanged for later reads.
        holder.rollback();
    }

    @Test
    void transactionsHaveOneOwner() throws Exception {
        db.startTransaction();
        assertTrue(db.getTransaction());
        AtomicBoolean started = new AtomicBoolean();
        Thread other = new Thread(() -> {
            db.startTransaction();
            started.set(true);
            db.commit();
        });
        other.start();
        // The other thread's startTransaction blocks while this thread's transaction is open;
        // after 300 ms it has not got past it, and it only does so after the commit below.
        other.join(300);
        assertFalse(started.get());
        db.commit();
        other.join(5000);
        assertTrue(started.get());

        db.startTransaction();
        db.dbUpdate("INSERT INTO parent VALUES (?, ?, ?)", params(30, "thirty", "n"), null);
        db.rollback();
        // The rollback dropped row 30, so the read finds no record.
        assertEquals(Database.NO_RECORD, db.dbGetOneRow("SELECT id FROM parent WHERE id = ?", new Object[1], params(30)));
    }

    @Test
    void failedWorkClosesItsStatements() throws Exception {
        // Once registered, DriverManager hands jdbc:tracking: URLs to this driver.
        DriverManager.registerDriver(new TrackingDriver());
        Database tracked = new Database(URL.replace("interbase", "tracking"), "sa", "");
        tracked.startTransaction();
        assertEquals(Database.FAIL, tracked.dbUpdate("INSERT INTO child VALUES (?, ?)", params(2, 999), null));
        tracked.rollback();
        // The read-only Db is moved to the tracking URL as well, so the count below covers the
        // read's statement too.
        Database.createReadOnlyDb(URL.replace("interbase", "tracking"), "sa", "");
        // The row asks for two columns but the query yields one, so the read fails.
        assertEquals(Database.FAIL, tracked.dbGetOneRow("SELECT 1", new Object[2], null));

        // Exactly two statements were made, one per failed call, and each was closed despite the
        // failure.
        assertEquals(2, TrackingDriver.prepared.size());
        for (Statement statement : TrackingDriver.prepared) {
            assertTrue(statement.isClosed());
        }
    }
}
