/*
 * Checks the pooled factory: pool settings come from Properties, a closed factory refuses further
 * connections, and empty settings or blank arguments are refused.
 */
package br.com.prinera.database;

import br.com.prinera.exceptions.DatabaseException;

import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.Properties;

import static br.com.prinera.database.ConnectionFactoryTest.*;
import static org.junit.jupiter.api.Assertions.*;

class PooledConnectionFactoryTest {

    @Test
    void propertiesPoolWithNonNumericValueRunsQuery() throws SQLException {
        Properties pool = new Properties();
        // A non-numeric size must not stop the pool from being built and used.
        pool.setProperty("c3p0.maxPoolSize", "muitos");
        assertEquals(1, queryOne(new PooledConnectionFactory(pool).getConnection(URL, USER, PASSWORD), "SELECT 1"));
    }

    @Test
    void defaultPoolRunsQueryUntilClosed() throws SQLException {
        PooledConnectionFactory factory = new PooledConnectionFactory();
        assertEquals(1, queryOne(factory.getConnection(URL, USER, PASSWORD), "SELECT 1"));
        factory.close();
        // After close, getConnection must raise DatabaseException instead of returning a
        // connection.
        assertThrows(DatabaseException.class, () -> factory.getConnection(URL, USER, PASSWORD));
    }

    @Test
    void emptyPropertiesAndBlankArgumentsAreRefused() {
        // Empty pool Properties are refused at construction, unlike the no-argument constructor.
        assertThrows(DatabaseException.class, () -> new PooledConnectionFactory(new Properties()));
        assertThrows(DatabaseException.class, () -> new PooledConnectionFactory().getConnection(URL, "", PASSWORD));
    }

}
