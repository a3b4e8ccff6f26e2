// Stand-in for the host platform's transaction handle: commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import host.Sql;

/**
 * Only the outermost handle commits and restores auto-commit; a marked nested one rolls back all
 * open work.
 */
public class TXHandle implements AutoCloseable {

    private final boolean outer;
    private boolean rollback;

    TXHandle() {
        Connection connection = Sql.connection();
        try {
            outer = connection.getAutoCommit();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Connection connection = Sql.connection();
        try {
            if (rollback) {
                connection.rollback();
            } else if (outer) {
                connection.commit();
            }
            if (outer) {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
