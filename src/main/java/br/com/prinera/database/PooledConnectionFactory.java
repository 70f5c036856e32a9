/*
 * Hands out PostgreSQL connections from a c3p0 pool that is configured in one of three ways: fixed
 * testing settings, a Properties object with c3p0.* keys, or explicit Integer arguments. Each
 * constructor passes its values to up to three private helpers, which replace nulls with defaults
 * and then apply the values to the pool. getConnection sets the URL and credentials on the pool on
 * each call and checks out a connection. The createDatabaseURL methods produce the same URL format
 * as ConnectionFactory.
 */
package br.com.prinera.database;

import br.com.prinera.exceptions.DatabaseException;
import br.com.prinera.interfaces.ConnectionFactoryInterface;
import br.com.prinera.parses.Parser;
import br.com.prinera.validacoes.Parametro;
import br.com.prinera.validacoes.Validacao;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Each instance owns one c3p0 ComboPooledDataSource, and connections are handed out from that
 * pool until close releases it. Every constructor sets the PostgreSQL driver.
 */
public class PooledConnectionFactory implements ConnectionFactoryInterface, AutoCloseable {

    private static final Logger LOG = Logger.getLogger(PooledConnectionFactory.class.getName());

    /**
     * The single pool: every constructor creates it, and only close releases it.
     */
    private ComboPooledDataSource cpds;

    /**
     * Applies only the testing configuration, with an idle test period of 300 seconds and an
     * excess-connection idle time of 240 seconds; pool sizes and statement caching keep c3p0's own
     * defaults.
     */
    public PooledConnectionFactory() {

        cpds = new ComboPooledDataSource();

        try {

            // setDriverClass declares PropertyVetoException, which the catch below rewraps as
            // DatabaseException.
            cpds.setDriverClass("org.postgresql.Driver");

            //Pool settings
            setConnectionTestingConfiguration(300, 240);

        } catch (PropertyVetoException pve) {
            throw new DatabaseException("Falha ao criar Pooled Connection Factory.", pve.getMessage());
        }

    }

    public PooledConnectionFactory(Properties poolProperties) {

        cpds = new ComboPooledDataSource();

        // A null or empty Properties object fails here; a missing individual key instead falls
        // back to the getProperty default below.
        if (poolProperties == null || poolProperties.isEmpty()) {
            throw new DatabaseException("Arquivo de Configurações para Pool de Conexões é Inválido.");
        }

        //Pool settings
        Integer acquireIncrement = Parser.stringToInteger(poolProperties.getProperty("c3p0.acquireIncrement", "1"));
        // A missing key takes the string default shown, e.g. no c3p0.maxPoolSize gives 15. Note
        // that acquireIncrement above defaults to 1 on this path, not the 3 that
        // setConnectionPoolingConfiguration uses for null.
        Integer initialPoolSize = Parser.stringToInteger(poolProperties.getProperty("c3p0.initialPoolSize", "3"));
        Integer minPoolSize = Parser.stringToInteger(poolProperties.getProperty("c3p0.minPoolSize", "3"));
        Integer maxPoolSize = Parser.stringToInteger(poolProperties.getProperty("c3p0.maxPoolSize", "15"));
        Integer maxStatements = Parser.stringToInteger(poolProperties.getProperty("c3p0.maxStatements", "0"));
        Integer maxStatementsPerConnection = Parser.stringToInteger(poolProperties.getProperty("c3p0.maxStatementsPerConnection", "0"));
        Integer statementCacheNumDeferredCloseThreads = Parser.stringToInteger(poolProperties.getProperty("c3p0.statementCacheNumDeferredCloseThreads", "0"));
        Integer idleConnectionTestPeriod = Parser.stringToInteger(poolProperties.getProperty("c3p0.idleConnectionTestPeriod", "0"));
        Integer maxIdleTimeExcessConnections = Parser.stringToInteger(poolProperties.getProperty("c3p0.maxIdleTimeExcessConnections", "0"));
        Integer unreturnedConnectionTimeout = Parser.stringToInteger(poolProperties.getProperty("c3p0.unreturnedConnectionTimeout", "0"));
        // Any value other than a case-insensitive "true", including a malformed one, turns
        // stack-trace debugging off.
        boolean debugUnreturnedConnectionStackTraces = Boolean.parseBoolean(poolProperties.getProperty("c3p0.debugUnreturnedConnectionStackTraces", "false"));

        try {

            cpds.setDriverClass("org.postgresql.Driver");

            //Pool settings
            cpds.setUnreturnedConnectionTimeout(unreturnedConnectionTimeout);
            cpds.setDebugUnreturnedConnectionStackTraces(debugUnreturnedConnectionStackTraces);
            setConnectionPoolingConfiguration(acquireIncrement, initialPoolSize, minPoolSize, maxPoolSize);
            setStatementPoolingConfiguration(maxStatements, maxStatementsPerConnection, statementCacheNumDeferredCloseThreads);
            setConnectionTestingConfiguration(idleConnectionTestPeriod, maxIdleTimeExcessConnections);

        } catch (PropertyVetoException pve) {
            throw new DatabaseException("Falha ao criar Pooled Connection Factory.", pve.getMessage());
        }
    }

    /**
     * Any argument may be null; the helper that consumes it then substitutes its default (3, 3, 3
     * and 15 for the pool sizes, 0 for everything else). Unreturned-connection settings are not
     * set on this path.
     */
    public PooledConnectionFactory(Integer acquireIncrement,
            Integer initialPoolSize,
            Integer minPoolSize,
            Integer maxPoolSize,
            Integer idleConnectionTestPeriod,
            Integer maxIdleTimeExcessConnections,
            Integer maxStatements,
            Integer maxStatementsPerConnection,
            Integer statementCacheNumDeferredCloseThreads) {

        cpds = new ComboPooledDataSource();

        try {

            cpds.setDriverClass("org.postgresql.Driver");

            //Pool settings
            setConnectionPoolingConfiguration(acquireIncrement, initialPoolSize, minPoolSize, maxPoolSize);
            setStatementPoolingConfiguration(maxStatements, maxStatementsPerConnection, statementCacheNumDeferredCloseThreads);
            setConnectionTestingConfiguration(idleConnectionTestPeriod, maxIdleTimeExcessConnections);

        } catch (PropertyVetoException pve) {
            throw new DatabaseException("Falha ao criar Pooled Connection Factory.", pve.getMessage());
        }

    }

    private void setConnectionPoolingConfiguration(Integer acquireIncrement,
            Integer initialPoolSize,
            Integer minPoolSize,
            Integer maxPoolSize) {

        // Null arguments get defaults here; e.g. all nulls give an acquire increment of 3, an
        // initial size of 3, a minimum of 3 and a maximum of 15.
        if (acquireIncrement == null) {
            acquireIncrement = 3;
        }

        if (initialPoolSize == null) {
            initialPoolSize = 3;
        }

        if (minPoolSize == null) {
            minPoolSize = 3;
        }

        if (maxPoolSize == null) {
            maxPoolSize = 15;
        }

        cpds.setAcquireIncrement(acquireIncrement);
        cpds.setInitialPoolSize(initialPoolSize);
        cpds.setMinPoolSize(minPoolSize);
        cpds.setMaxPoolSize(maxPoolSize);
    }

    private void setStatementPoolingConfiguration(Integer maxStatements,
            Integer maxStatementsPerConnection,
            Integer statementCacheNumDeferredCloseThreads) {

        // In c3p0, zero for both statement limits means statements are not cached, so null input
        // leaves statement caching off.
        if (maxStatements == null) {
            maxStatements = 0;
        }

        if (maxStatementsPerConnection == null) {
            maxStatementsPerConnection = 0;
        }

        if (statementCacheNumDeferredCloseThreads == null) {
            statementCacheNumDeferredCloseThreads = 0;
        }

        cpds.setMaxStatements(maxStatements);
        cpds.setMaxStatementsPerConnection(maxStatementsPerConnection);
        cpds.setStatementCacheNumDeferredCloseThreads(statementCacheNumDeferredCloseThreads);
    }

    private void setConnectionTestingConfiguration(Integer idleConnectionTestPeriod, Integer maxIdleTimeExcessConnections) {

        if (idleConnectionTestPeriod == null) {
            idleConnectionTestPeriod = 0;
        }

        if (maxIdleTimeExcessConnections == null) {
            maxIdleTimeExcessConnections = 0;
        }

        LOG.info("Definindo configuração para testes de conexões.");

        // Connections are tested when they are returned to the pool rather than on every checkout.
        // The test uses c3p0_test_table, which c3p0 creates for its test query.
        cpds.setTestConnectionOnCheckout(false);
        cpds.setTestConnectionOnCheckin(true);
        // In c3p0, a period of zero disables idle testing, and a maxIdleTimeExcessConnections of
        // zero never culls connections above minPoolSize.
        cpds.setIdleConnectionTestPeriod(idleConnectionTestPeriod);
        cpds.setMaxIdleTimeExcessConnections(maxIdleTimeExcessConnections);
        cpds.setAutomaticTestTable("c3p0_test_table");
    }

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
            // The URL and credentials are set on the shared pool on every call, so a call with
            // different values reconfigures the same pool for all later checkouts.
            cpds.setJdbcUrl(dbURL);
            cpds.setUser(dbUsername);
            cpds.setPassword(dbPassword);

            // Checks out a pooled connection; closing it returns it to the pool, where the
            // check-in test configured above runs.
            Connection connection = cpds.getConnection();
            LOG.info(String.format("Conexão com Base de Dados criada: %d", connection.hashCode()));
            return connection;

        } catch (SQLException sqle) {

            // Only the SQLException's message is kept in the DatabaseException.
            throw new DatabaseException("Falha ao obter conexão de Pool de Conexões.", sqle.getMessage());

        }

    }

    @Override
    public String createDatabaseURL(String JDBCDriver, String hostName, int hostPort, String dataBaseName) {
        // Matches ConnectionFactory's URL format, so either factory can be passed to
        // ConnectionFactoryWithSSH and give the same URLs.
        return String.format("%s://%s:%d/%s", JDBCDriver, hostName, hostPort, dataBaseName);
    }

    @Override
    public String createDatabaseURL(String JDBCDriver, String hostName, int hostPort, String dataBaseName, String schema) {
        return String.format("%s://%s:%d/%s?currentSchema=%s", JDBCDriver, hostName, hostPort, dataBaseName, schema);
    }

    @Override
    public void close() {
        // Shuts down the pool owned by this instance; nothing recreates cpds, so the factory
        // cannot hand out connections after this call.
        cpds.close();
    }

}
