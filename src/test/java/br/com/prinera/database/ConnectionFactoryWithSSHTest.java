/*
 * Starts an in-process SSH server on loopback that accepts one user and password and permits every
 * forwarding. The tunnel's remote end is the test PostgreSQL, so queries made through the factory
 * travel through a forwarded local port. The SSH and database Properties are built once before all
 * tests; a test clones them before changing a value, so the shared copies stay as set.
 */
package br.com.prinera.database;

import br.com.prinera.exceptions.BusinessException;
import br.com.prinera.exceptions.DatabaseException;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.Properties;

import static br.com.prinera.database.ConnectionFactoryTest.*;
import static org.junit.jupiter.api.Assertions.*;

class ConnectionFactoryWithSSHTest {

    private static SshServer server;
    private static final Properties ssh = new Properties();
    private static final Properties db = new Properties();

    @BeforeAll
    static void startServer() throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "tunel".equals(user) && "segredo".equals(password));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();

        ssh.setProperty("ssh.host", "127.0.0.1");
        // Reads the port the started server actually listens on.
        ssh.setProperty("ssh.port", String.valueOf(server.getPort()));
        ssh.setProperty("ssh.username", "tunel");
        ssh.setProperty("ssh.password", "segredo");
        // The host key is generated at run time, so JSch must be told not to require a known key.
        ssh.setProperty("StrictHostKeyChecking", "no");
        ssh.setProperty("ssh.local_host", "127.0.0.1");
        // Binding port 0 lets the system pick a free port. Closing the socket frees it again for
        // the tunnel's local end.
        try (ServerSocket free = new ServerSocket(0)) {
            ssh.setProperty("ssh.local_port", String.valueOf(free.getLocalPort()));
        }
        // The remote address is resolved by the SSH server, which runs on this machine, so it
        // matches the direct connection.
        ssh.setProperty("ssh.remote_host", HOST);
        ssh.setProperty("ssh.remote_port", String.valueOf(PORT));

        // The database properties give no host or port. The test still expects queries through the
        // factory to reach the database.
        db.setProperty("db.jdbc_driver", "jdbc:postgresql");
        db.setProperty("db.name", DATABASE);
        db.setProperty("db.username", USER);
        db.setProperty("db.password", PASSWORD);
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.stop();
    }

    @Test
    void queryTravelsThroughTunnelAndTunnelReopensAfterFailureAndInSchema() throws Exception {
        // The schema is created over a direct connection, so the schema check at the end finds it.
        // IF NOT EXISTS lets the test run again.
        try (Connection direct = new ConnectionFactory().getConnection(URL, USER, PASSWORD)) {
            direct.createStatement().execute("CREATE SCHEMA IF NOT EXISTS tunel_teste");
        }
        Properties inSchema = (Properties) db.clone();
        inSchema.setProperty("db.schema", "tunel_teste");

        Properties wrongPassword = (Properties) ssh.clone();
        wrongPassword.setProperty("ssh.password", "errada");

        // A wrong SSH password must raise DatabaseException. The same factory must then open once
        // it gets the right properties, so a failed open must leave it reusable.
        try (ConnectionFactoryWithSSH factory = new ConnectionFactoryWithSSH(new ConnectionFactory(), db, wrongPassword)) {
            assertThrows(DatabaseException.class, factory::openConnectionWithSSH);
            factory.setSSHProperties(ssh);
            factory.openConnectionWithSSH();
            assertEquals(1, queryOne(factory.getConnectionWithSSH(), "SELECT 1"));
            // Closed before the database properties are swapped and the tunnel is opened again.
            factory.closeConnectionWithSSH();

            factory.setDBProperties(inSchema);
            factory.openConnectionWithSSH();
            // Proves that db.schema reaches the database as the session's current schema.
            assertEquals("tunel_teste", queryOne(factory.getConnectionWithSSH(), "SELECT current_schema()"));
        }
    }

    @Test
    void connectionWithoutTunnelOrDatabasePropertiesIsRefused() throws Exception {
        // Asking for a connection before any open must be refused with BusinessException.
        assertThrows(BusinessException.class, () -> new ConnectionFactoryWithSSH(new ConnectionFactory(), db, ssh).getConnectionWithSSH());
        try (ConnectionFactoryWithSSH factory = new ConnectionFactoryWithSSH(new ConnectionFactory(), new Properties(), ssh)) {
            // With empty database properties the open itself succeeds, but the connection request
            // is refused, both before and after close. The try block then closes the factory a
            // second time.
            factory.openConnectionWithSSH();
            assertThrows(BusinessException.class, factory::getConnectionWithSSH);
            factory.close();
            assertThrows(BusinessException.class, factory::getConnectionWithSSH);
        }
    }

}
