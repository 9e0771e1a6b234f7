// Stand-in for InterClient's ResultSet, the type pnm.util.Database casts to; see Driver.
package interbase.interclient;

import java.sql.SQLException;

public interface ResultSet extends java.sql.ResultSet {
	/** True when the column (1-based) of the current row is SQL NULL. */
	public boolean isNull(int column) throws SQLException;
}
