/*
 * Runs the plain connection factory against a live PostgreSQL whose address and login come from
 * environment variables. It also checks how ComparisonType renders. The settings and the queryOne
 * helper are static so that the SSH and pooled tests can import them. queryOne owns the connection
 * it is given and closes it.
 */
package br.com.prinera.database;

import br.com.prinera.exceptions.DatabaseException;
import br.com.prinera.interfaces.ConnectionFactoryInterface;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionFactoryTest {

    // The PostgreSQL that the tests use, from libpq's own variables, with localhost defaults.
    static final String HOST = setting("PGHOST", "localhost");
    /**
     * A non-numeric PGPORT makes parseInt throw while the class loads, so every test that reads
     * these fields fails.
     */
    static final int PORT = Integer.parseInt(setting("PGPORT", "5432"));
    static final String DATABASE = setting("PGDATABASE", "test");
    static final String USER = setting("PGUSER", "postgres");
    static final String PASSWORD = setting("PGPASSWORD", "postgres");
    static final String URL = new ConnectionFactory().createDatabaseURL("jdbc:postgresql", HOST, PORT, DATABASE);

    static String setting(String name, String fallback) {
        String value = System.getenv(name);
        // A blank value counts as unset, so PGHOST set to spaces still falls back to localhost.
        return value == null || value.isBlank() ? fallback : value;
    }

    static Object queryOne(Connection connection, String sql) throws SQLException {
        // The connection is listed as a resource, so it is closed after the result set, and the
        // caller must not reuse it.
        try (connection; ResultSet rs = connection.createStatement().executeQuery(sql)) {
            // Fails the test when the query returns no row; only the first column of the first row
            // is returned.
            assertTrue(rs.next());
            return rs.getObject(1);
        }
    }

    @Test
    void comparisonTypeGivesSpacedOperatorAndCode() {
        assertEquals(" >= ", ComparisonType.GREATER_EQUAL_TO.toString());
        assertEquals(4, ComparisonType.GREATER_EQUAL_TO.getCode());
        // The spaces around the operator let it sit directly between two operands.
        assertEquals("a <> b", "a" + ComparisonType.NOT_EQUAL_TO + "b");
    }

    @Test
    void createDatabaseURLWithAndWithoutSchema() {
        // Both factories must build the same URLs.
        for (var factory : new ConnectionFactoryInterface[]{new ConnectionFactory(), new PooledConnectionFactory()}) {
            assertEquals("jdbc:postgresql://db:5432/test", factory.createDatabaseURL("jdbc:postgresql", "db", 5432, "test"));
            assertEquals("jdbc:postgresql://db:5432/test?currentSchema=app",
                    factory.createDatabaseURL("jdbc:postgresql", "db", 5432, "test", "app"));
        }
    }

    @Test
    void getConnectionRunsQuery() throws SQLException {
        assertEquals(1, queryOne(new ConnectionFactory().getConnection(URL, USER, PASSWORD), "SELECT 1"));
    }

    @Test
    void getConnectionRefusesAbsentOrBlankArguments() {
        ConnectionFactory factory = new ConnectionFactory();
        assertThrows(DatabaseException.class, () -> factory.getConnection(null, USER, PASSWORD));
        assertThrows(DatabaseException.class, () -> factory.getConnection(URL, USER, " "));
    }

    @Test
    void failedConnectCarriesDriverMessage() {
        // Nothing is expected to listen on port 1, so the connect fails and the driver's message,
        // naming localhost:1, must reach the exception.
        String unreachable = new ConnectionFactory().createDatabaseURL("jdbc:postgresql", "localhost", 1, DATABASE);
        DatabaseException e = assertThrows(DatabaseException.class,
                () -> new ConnectionFactory().getConnection(unreachable, USER, PASSWORD));
        assertTrue(e.getMessage().contains("localhost:1"), e.getMessage());
    }

}
