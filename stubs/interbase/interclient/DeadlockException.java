// Stand-in for InterClient's DeadlockException, thrown by the stand-in Driver; see Driver.
package interbase.interclient;

public class DeadlockException extends java.sql.SQLException {
	public DeadlockException(String message, int errorCode) {
		super(message, null, errorCode);
	}
}
