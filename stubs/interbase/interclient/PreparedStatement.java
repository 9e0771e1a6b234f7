// Stand-in for InterClient's PreparedStatement, the type pnm.util.Database casts to; see Driver.
package interbase.interclient;

public interface PreparedStatement extends java.sql.PreparedStatement {
}
