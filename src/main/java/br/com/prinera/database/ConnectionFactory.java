/*
 * Opens plain JDBC connections to PostgreSQL and builds the URLs they need. getConnection wraps
 * its three arguments as Parametro objects and checks them through Validacao before it touches the
 * driver. It then loads the driver class and asks DriverManager for a new, unpooled connection on
 * every call. Bad arguments, a missing driver and SQL failures all surface as DatabaseException.
 */
package br.com.prinera.database;

import br.com.prinera.exceptions.DatabaseException;
import br.com.prinera.interfaces.ConnectionFactoryInterface;
import br.com.prinera.validacoes.Parametro;
import br.com.prinera.validacoes.Validacao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

public class ConnectionFactory implements ConnectionFactoryInterface {

    private static final Logger LOG = Logger.getLogger(ConnectionFactory.class.getName());

    @Override
    public Connection getConnection(String dbURL, String dbUsername, String dbPassword) {

        Parametro parametroURL = Parametro.novo(dbURL, "dbURL", "getConnection");
        Parametro parametroUsername = Parametro.novo(dbUsername, "dbUsername", "getConnection");
        Parametro parametroPassword = Parametro.novo(dbPassword, "dbPassword", "getConnection");

        if (!Validacao.parametrosSaoValidos(parametroURL, parametroUsername, parametroPassword)) {
            throw new DatabaseException("Impossível criar conexão com Base de Dados. Parâmetros inválidos");
        }

        try {

            LOG.info("Criando Conexão com Base de Dados.");
            // Loads the PostgreSQL driver class so DriverManager can resolve it; if the driver is
            // not on the classpath, control goes to the ClassNotFoundException branch.
            Class.forName("org.postgresql.Driver");
            Connection connection = DriverManager.getConnection(dbURL, dbUsername, dbPassword);
            // The number logged is the connection's hashCode, which is the only identifier these
            // log lines carry.
            LOG.info(String.format("Conexão com Base de Dados criada: %d", connection.hashCode()));
            return connection;

        } catch (SQLException sqle) {

            // Only the SQLException's message is passed on here, while the driver branch below
            // passes the exception object itself.
            throw new DatabaseException("Falha ao criar conexão com a Base de Dados", sqle.getMessage());

        } catch (ClassNotFoundException ex) {

            throw new DatabaseException("Falha ao registrar o Driver JDBC PostgreSQL", ex);

        }

    }

    @Override
    public String createDatabaseURL(String JDBCDriver, String hostName, int hostPort, String dataBaseName) {
        return String.format("%s://%s:%d/%s", JDBCDriver, hostName, hostPort, dataBaseName);
    }

    @Override
    public String createDatabaseURL(String JDBCDriver, String hostName, int hostPort, String dataBaseName, String schema) {
        return String.format("%s://%s:%d/%s?currentSchema=%s", JDBCDriver, hostName, hostPort, dataBaseName, schema);
    }

}
