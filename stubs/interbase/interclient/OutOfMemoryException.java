// Stand-in for InterClient's OutOfMemoryException, thrown by the stand-in Driver; see Driver.
package interbase.interclient;

public class OutOfMemoryException extends java.sql.SQLException {
	public OutOfMemoryException(String message, int errorCode) {
		super(message, null, errorCode);
	}
}
