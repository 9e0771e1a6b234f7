/*
 * Wraps one JDBC connection with reconnect retries, a thread-level transaction lock, parameter
 * binding and translation of database errors into short error keys. Every instance is kept in a
 * static table by numeric id so that shutdown can close them all, and two shared instances are
 * held: a default one with autocommit off and a read-only one with autocommit on. Callers take the
 * lock with startTransaction or getTransaction, run dbQuery or dbUpdate, then release it with
 * commit or rollback, which wake one waiting thread. Single-row reads go through the shared
 * read-only instance.
 */
package pnm.util;

import interbase.interclient.BugCheckException;
import interbase.interclient.CommunicationException;
import interbase.interclient.DeadlockException;
import interbase.interclient.OutOfMemoryException;
import interbase.interclient.PreparedStatement;
import interbase.interclient.ResultSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class Database {
	//
	// Constants
	//
	public static final int SUCCESS                       				=  0;
	public static final int FAIL                       				  	=  1;
	public static final int NO_RECORD                						=  2;


	/**
	 * dbConnect makes this many attempts in all: a failure at counts 1 and 2 sleeps and retries,
	 * while the third failure gives up.
	 */
	public static final int MAX_RETRY    = 3;
	public static final int RECONNECT_TIMEOUT    = 500; // millisecond

	/**
	 * Read once at class load, and true only when the system property is set to "true" in any
	 * case, so it applies to every later connect.
	 */
	public static final boolean UNICODE_ENABLED = Boolean.getBoolean("pnm.config.enableunicode");
	// Catch and handle interbase specific errors

	public static final String INTERBASE_MSG_PART                 = "[interclient][interbase]";
	public static final int IB_EXCEPTION_CODE                     = 335544517;
	public static final int IB_PRIMARY_UNIQUE_KEY_VIOL_CODE       = 335544665;
	public static final int IB_FOREIGN_KEY_VIOL_CODE              = 335544466;
	public static final int IB_DEADLOCK_CODE	                  = 335544336;

	/**
	 * Set by createDefaultDb and createReadOnlyDb, and null until those run, so the static getters
	 * and defaultCommit rely on that order of calls.
	 */
	private static Database classDefaultDb = null;
	private static Database classReadOnlyDb = null;
	/**
	 * Maps each instance's m_id to the instance, so shutdown can reach every open Database.
	 */
	private static Hashtable c_classInstancesTable = new Hashtable();
	private static int c_id= 0;

	//
	// Attributes
	//
	private Connection m_dbConnection=null;
	/**
	 * Shared by the recursive calls of one dbConnect sequence and set back to 0 after a successful
	 * connect.
	 */
	private int m_retryCount = 0;

	private String m_userName=null;
	private String m_dbPath=null;
	private String m_passWord=null;
	// Default autocommit should be turned off.
	private boolean m_autoCommit = false;
	private Integer m_id;

	/**
	 * The thread holding this instance's transaction lock, or null when the lock is free; commit
	 * and rollback clear it.
	 */
	private Thread m_transactionOwner=null;

	public Database (String dbPath, String dbUser, String dbPwd) {
		try {
			m_userName = dbUser;
			m_dbPath = dbPath;
			m_passWord = dbPwd;


			// dbConnect catches and reports its own failures, so the instance is still registered
			// below even when no connection was made.
			this.dbConnect() ;

			// Insert instance into static instances table
			m_id = getID();
			c_classInstancesTable.put(m_id, this);

		} catch ( Exception e ) {
			Audit.error("Database", "Unable to connect to database");
		}
	}

	/**
	* Overridding the Object's finalize method
	*/
	protected void finalize() {
		// Uncommitted work is rolled back before closing when autocommit is off; the id is removed
		// from the table in finally whether or not those calls fail.
		if (m_dbConnection != null) {
			try {
					if (!m_dbConnection.getAutoCommit()) m_dbConnection.rollback();
					m_dbConnection.close();
			} catch (Exception e) {
				Audit.error("Database","cannot rollback & close connection in finalizer! " + e);
			} finally {
				c_classInstancesTable.remove(m_id);
			}
		}
	}

	public static Integer getID(){
		// Hands out 0, 1, 2 and so on, one number higher per call.
		return new Integer(c_id++);
	}

	public static Enumeration getInstances(){
		return c_classInstancesTable.elements();
	}

	public static void close(Database db){
		// Calls finalize directly, so a closed instance is rolled back, closed and removed from
		// the instance table at once.
		db.finalize();
	}

	public static void createDefaultDb(String db, String user, String pwd){
		classDefaultDb = new Database(db, user, pwd);
		classDefaultDb.setAutoCommit(false);
	}

	public static Database getDefaultDb(){
		return classDefaultDb;
	}

	public static void createReadOnlyDb(String db, String user, String pwd){
		classReadOnlyDb  = new Database(db, user, pwd);
		classReadOnlyDb.setAutoCommit(true);
		classReadOnlyDb.setReadOnly(true);
	}

	public static Database getReadOnlyDb(){
		return classReadOnlyDb;
	}

    /**
     * The returned statement is owned by the caller, who must execute and close it, as dbGetOneRow
     * does.
     */
    public PreparedStatement dbQuery(String sql, Vector params)
    {
    	 PreparedStatement p_stmt = null;
         ParameterMetaData p_stmtDescription = null;
         Enumeration en;
         int i = 0;
         Object param;

         Audit.audit (Audit.SYS_IFC_LEVEL, "Database", "db query " + sql);
         // A missing transaction lock is only logged, and the query is still prepared.
         if (!isConnectionLocked ())
         {
         	Audit.error( "Database", "query executed outside transaction: " + sql);
         }
         try {
        	 p_stmt = (PreparedStatement) m_dbConnection.prepareStatement(sql);

             if (params != null)
             {
               // JDBC parameters are numbered from 1, so i is raised before each bind: params [5,
               // null, "x"] bind setObject(1, 5), setNull(2, type of parameter 2), setObject(3,
               // "x").
               en = params.elements();
               while (en.hasMoreElements()) {
                  param = en.nextElement();
                  if (param == null) {
                     if (p_stmtDescription == null) {
                        // A null needs its SQL type, so parameter metadata is fetched once, on the
                        // first null, and reused for later nulls.
                        p_stmtDescription = p_stmt.getParameterMetaData();
                     }
                     i++;
                     p_stmt.setNull(i, p_stmtDescription.getParameterType(i));
                  }
                  else {
                     i++;
                     p_stmt.setObject(i, param);
                  }
               }
            }

         } catch (Exception e) {
             Audit.error("Database","unable to query database : " +  e  + " : " + sql );
             try {
                 p_stmt.close();
             } catch (Exception innerE) {}
         }
         return p_stmt;
    }


    /**
     * Returns SUCCESS or FAIL; when error_msg is given, its slot 0 receives an error key on
     * failure. Nothing is committed here, and the statement is closed in finally on every path.
     */
    public synchronized int dbUpdate( String sql, Vector params, Object [] error_msg ) {

         PreparedStatement p_stmt = null;
         ParameterMetaData p_stmtDescription = null;
         int ret_value =SUCCESS;
	 Enumeration en;
	 int i = 0;
         Object param;
	/*
	 * prepare and execute the statement
	 */
         try {
             p_stmt = (PreparedStatement) m_dbConnection.prepareStatement(sql);
	     if (params != null) {
               en = params.elements();
               while (en.hasMoreElements()) {
                  param = en.nextElement();
                  if (param == null) {
                     if (p_stmtDescription == null) {
                        p_stmtDescription = p_stmt.getParameterMetaData();
                     }
                     i++;
                     p_stmt.setNull(i, p_stmtDescription.getParameterType(i));
                  }
                  else {
                     i++;
                     p_stmt.setObject(i, param);
                  }
               }
           }
             p_stmt.executeUpdate();
        } catch (DeadlockException e) {
             ret_value = FAIL;
             Audit.error( "Database","unable to update database : " + e.getMessage()  + " Code : " + e.getErrorCode());
             if( error_msg != null ) {
                 error_msg[0] = new String("DATABASE_DEADLOCK");
             }
        } catch (OutOfMemoryException e) {
             ret_value = FAIL;
             Audit.error( "Database","unable to update database : " + e.getMessage() + " Code : " + e.getErrorCode());
            if( error_msg != null ) {
                 error_msg[0] = new String("DATABASE_OUT_OF_MEMORY");
             }
        } catch (BugCheckException e) {
             ret_value = FAIL;
             Audit.error( "Database","unable to update database : " + e.getMessage() + " Code : " + e.getErrorCode());
             if( error_msg != null ) {
                 error_msg[0] = new String("DATABASE_BUG_DETECTED");
             }
        } catch (CommunicationException e) {
             ret_value = FAIL;
             Audit.error( "Database", "unable to update database : " + e.getMessage() + " Code : " + e.getErrorCode());
             if( error_msg != null ) {
                 error_msg[0] = new String("DATABASE_COMMUNICATION_ERROR");
             }
        } catch (SQLException e) {
             ret_value = FAIL;
             SQLException ex = e;
             Audit.error( "Database","unable to update database : " + ex.getMessage() + " Code : " + ex.getErrorCode());
             if( error_msg != null ) {
                 if( ex.getMessage() == null ) {
                     // A null message is swapped for a new exception whose error code is 0, so it
                     // drops to the last branch and yields DATABASE_GENERIC_DB_ERROR.
                     ex = new SQLException("DATABASE_GENERIC_DB_ERROR");
                 }
                 if( ex.getErrorCode() ==  IB_EXCEPTION_CODE ) {
                     String error_msg_tmp = ex.getMessage().trim();
                     // Keeps the text after the last INTERBASE_MSG_PART: "[interclient][interbase]
                     // ORDER NOT FOUND" becomes "ORDER_NOT_FOUND" after trimming and replacing
                     // spaces with underscores.
                     int k = error_msg_tmp.lastIndexOf(INTERBASE_MSG_PART);
                     if (k!=-1) k += INTERBASE_MSG_PART.length();
                     else k=0;
                     error_msg[0] = error_msg_tmp.substring(k).trim().replace(' ', '_');
                 }
                 else if( ex.getErrorCode() ==  IB_PRIMARY_UNIQUE_KEY_VIOL_CODE ) {
                     error_msg[0] = new String("DATABASE_PRIMARY_KEY_VIOLATION");
                 }
                 else if( ex.getErrorCode() ==  IB_FOREIGN_KEY_VIOL_CODE ) {
                     error_msg[0] = new String("DATABASE_FOREIGN_KEY_VIOLATION");
                 }
                 else if( ex.getErrorCode() ==  IB_DEADLOCK_CODE ) {
                      error_msg[0] = new String("DATABASE_DEADLOCK");
                 }
                 else {
                     String error_msg_tmp = ex.getMessage();
                     if( error_msg_tmp != null ) {
                         // Any other message that contains "violation" maps to
                         // DATABASE_CONSISTENCY_ERROR, and the rest map to
                         // DATABASE_GENERIC_DB_ERROR.
                         if( error_msg_tmp.indexOf("violation") != -1 ) {
                             error_msg_tmp = new String("DATABASE_CONSISTENCY_ERROR");
                         }
                         else {
                             error_msg_tmp = new String("DATABASE_GENERIC_DB_ERROR");
                         }
                     }
                     error_msg[0] = error_msg_tmp;
                 }
             }
        } catch (Exception e) {
            ret_value = FAIL;
             Audit.error( "Database","unable to update database : " + e.getMessage());
             if( error_msg != null ) {
                 error_msg[0] = new String("SYSTEM_ERROR");
             }
        } finally {
             try {
                 if (p_stmt != null) p_stmt.close();
             } catch (Exception innerE) {}
        }
        return ret_value;
    }

    /**
     * Blocks until no thread owns the lock, then records the calling thread as owner. A thread
     * that already owns it would wait on itself, which getTransaction avoids by checking ownership
     * first.
     */
    public void startTransaction () {
    	if(m_dbConnection != null){
    		synchronized(this) {
                try {
                    while (isConnectionLocked ()) wait ();
                    m_transactionOwner = Thread.currentThread();
               		// On a read-only connection, a commit is issued as the new transaction begins.
               		if(m_dbConnection.isReadOnly()){
                        m_dbConnection.commit ();
               		}
                } catch (Exception ex) {
             Audit.error("Database", "start transaction failed: " + ex);
                }
        	}
		}else
			Audit.audit(Audit.APPL_IFC_LEVEL, "Database", "startTransaction - no connection open!");
    }

    private boolean isConnectionLocked () {
        return m_transactionOwner != null;
    }

	public void setAutoCommit (boolean autocommit)
	{
		// Stored so that dbConnect applies the same setting to every new connection after a
		// reconnect.
		m_autoCommit=autocommit;
		if(m_dbConnection!= null){
	   	 try{
		 	m_dbConnection.setAutoCommit (m_autoCommit);
       	 }catch(SQLException e){
			Audit.error("Database","unable to set autocommit to "+m_autoCommit+", Reason: "+e);
	   	 }
		}
	}

	/**
	 * The lock is cleared and one waiter woken in finally, so a failed commit still frees the
	 * transaction; whichever thread calls this releases it.
	 */
	public void commit () {
		if(m_dbConnection!= null){
			synchronized(this) {
				try {
					m_dbConnection.commit ();
				}
				catch (Exception e) {
					Audit.error("Database", "unable to commit: " + e);
				}
				finally {
					m_transactionOwner = null;
					notify ();
				}
			}
		}
		else
			Audit.audit(Audit.APPL_IFC_LEVEL, "Database", "commit - no connection open!");
	}

	public void defaultCommit () {
		// Commits the shared default instance, not this one.
		classDefaultDb.commit();
	}


    /**
     * Releases the lock the same way as commit, in finally, even when the rollback fails.
     */
    public void rollback () {
		if(m_dbConnection != null){
        	synchronized(this) {
    			try {
					m_dbConnection.rollback ();
				}
				catch (SQLException e) {
	            	Audit.error("Database", "unable to rollback: " + e);
		       	}
				finally {
            			m_transactionOwner = null;
        	    		notify ();
        		}
			}
		}
		else
			Audit.audit(Audit.APPL_IFC_LEVEL, "Database", "rollback - no connection open!");
    }

    public void setReadOnly (boolean readonly) {
    	if(m_dbConnection != null){
			try{
				m_dbConnection.setReadOnly(readonly);
			} catch (SQLException e) {
				Audit.error("Database", "unable to set connection to be readonly: " + e);
			}
		}
    }


	/**
	 * (Re)connects to the database, retrying up to MAX_RETRY times.
	 */
	public synchronized void dbConnect() {
		// Any earlier connection is closed first, so a reconnect replaces it and close errors are
		// ignored.
		if(m_dbConnection != null){
            try{
                m_dbConnection.close();
            }catch(Exception e){}
        }
	try {
		Properties prop = new Properties ();
		prop.put ("user", m_userName);
		prop.put ("password", m_passWord);

		// For UTF8 character storage need to use the "charSet" property
		if(UNICODE_ENABLED) { // if unicode is enabled
			prop.put("charSet", "UTF8");
      Audit.audit ( Audit.SYS_IFC_LEVEL, "Unicode character set capable Database",
			"Try to establish connection to" + m_dbPath);
		} else {
			Audit.audit ( Audit.SYS_IFC_LEVEL, "ASCII character set capable Database",
			 "Try to establish connection to" + m_dbPath);
		}
		m_dbConnection = DriverManager.getConnection(m_dbPath, prop);
		m_dbConnection.setAutoCommit (m_autoCommit);
        m_retryCount=0;
    }
    catch (Exception e) {m_retryCount++;
            // Retries by calling itself after a RECONNECT_TIMEOUT sleep, which gives at most three
            // attempts and two waits of 500 ms.
            if(m_retryCount < MAX_RETRY) {
				Audit.error ( "Database","Unable to establish connection to " + m_dbPath + " Count - " + m_retryCount + " reason: " + e);
                try{
                    Thread.sleep(RECONNECT_TIMEOUT);
                }catch(InterruptedException ex){}
                dbConnect();
                }
            else
		Audit.error ( "Database","Unable to establish connection to " + m_dbPath);
        }
    }

	/**
	 * Runs the query through the shared read-only instance rather than this one, and reads only
	 * the first row. Returns SUCCESS, NO_RECORD when there is no row, or FAIL when the statement
	 * could not be prepared or an exception occurred.
	 */
	public int dbGetOneRow (String sql, Object[] resultArr, Vector params) {
	    PreparedStatement p_stmt=null;
	    ResultSet rs = null;
	    int i = 0;
	    int ret_value = FAIL;

	    p_stmt = Database.getReadOnlyDb().dbQuery (sql, params);
	    if(resultArr != null){
	        // The array's length sets how many columns are read; a null array reads none, so the
	        // call only tests whether a row exists.
	        i = resultArr.length;
	    }

        try{
		if(p_stmt ==  null) {
			Audit.error("Database","fail to select " + sql);
	    	}
	    	else {
            	rs = (ResultSet)p_stmt.executeQuery ();

 	    		if(rs.next())  {
	           		// Columns are filled from last to first as strings or nulls: with a length of
	           		// 2, column 2 goes to resultArr[1], then column 1 to resultArr[0].
	           		while(i>0){
						if (rs.isNull( i )) resultArr[i-1] = null;
	               		else resultArr[i-1] = rs.getString(i);
	               		i=i-1;
	           		}
	           		ret_value=SUCCESS;
	    		}
	    		else
	       			ret_value=NO_RECORD;
			}
	    } catch (Exception e) {
			Audit.error("Database", "SQL ERROR: " + sql + ", Exception is " + e);
	    	} finally {
			try {
				if (rs != null) rs.close();
				if (p_stmt != null) p_stmt.close();
			} catch (Exception innerE) {}
		}


	    return ret_value;
	}

	/**
	 * Tests only whether a connection object is held, not whether it still works.
	 */
	public synchronized boolean isConnected()
	{
	    boolean ret_value = true;
	    if(m_dbConnection == null)
		    ret_value = false;
	    return ret_value;
	 }

    /**
     * Closes every registered instance through close, which rolls back pending work where
     * autocommit is off.
     */
    public static void shutdown(){
		Enumeration en = getInstances();
		while(en.hasMoreElements()){
			close((Database) en.nextElement());
		}
	}

    /**
     * Returns true when the calling thread already owns the transaction. Otherwise it waits for
     * and takes the lock and returns false, so false means this call opened the transaction.
     */
    public boolean getTransaction(){
		boolean retVal = false;
		synchronized(this) {
			if(Thread.currentThread() == m_transactionOwner)
				retVal = true;
			else
				startTransaction();
		}
		return retVal;
	}
}
