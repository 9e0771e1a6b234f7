// Stand-in for InterClient's BugCheckException, thrown by the stand-in Driver; see Driver.
package interbase.interclient;

public class BugCheckException extends java.sql.SQLException {
	public BugCheckException(String message, int errorCode) {
		super(message, null, errorCode);
	}
}
