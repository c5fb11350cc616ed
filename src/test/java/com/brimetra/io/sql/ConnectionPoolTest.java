/*
 * Checks a JDBC connection pool on an in-memory H2 database with a limit of two. Connections are
 * handed out with auto-commit off, reused once freed, refused beyond the limit, and closed by
 * clearAll.
 */
package com.brimetra.io.sql;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionPoolTest {

    @Test
    void reusesConnectionsUpToTheLimit() throws Exception {
        ConnectionPool pool = new ConnectionPool("org.h2.Driver", "jdbc:h2:mem:pool", "sa", "", 2);
        Connection first = pool.getConnection();
        assertFalse(first.getAutoCommit());
        pool.freeConnection(first);
        assertEquals(1, pool.getFreeConnectionCount());
        // A freed connection is handed out again as the same object.
        assertSame(first, pool.getConnection());
        Connection second = pool.getConnection();
        assertEquals(2, pool.getBusyConnectionCount());
        assertEquals(0, pool.getFreeConnectionCount());
        // Both allowed connections are busy, so a third request throws.
        assertThrows(SQLException.class, pool::getConnection);

        pool.freeConnection(first);
        pool.freeConnection(second);
        assertEquals(2, pool.getConnectionCount());
        pool.clearAll();
        assertTrue(first.isClosed());
        assertTrue(second.isClosed());
        assertEquals(0, pool.getConnectionCount());
    }
}
