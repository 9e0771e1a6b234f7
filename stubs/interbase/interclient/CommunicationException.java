// Stand-in for InterClient's CommunicationException, thrown by the stand-in Driver; see Driver.
package interbase.interclient;

public class CommunicationException extends java.sql.SQLException {
	public CommunicationException(String message, int errorCode) {
		super(message, null, errorCode);
	}
}
