/*
 * Routes database connections through an SSH tunnel by pointing a wrapped
 * ConnectionFactoryInterface at the tunnel's local port. Callers supply the DB and SSH Properties,
 * either through the constructor or the setters, then call openConnectionWithSSH, then
 * getConnectionWithSSH. getConnectionWithSSH reads the local host and port from the SSH
 * properties. It reads the name, credentials, driver prefix and optional schema from the DB
 * properties, builds the URL through the wrapped factory and delegates getConnection to it. The
 * tunnel lives in sshConnector until closeConnectionWithSSH or close tears it down.
 */
package br.com.prinera.database;

import br.com.prinera.exceptions.BusinessException;
import br.com.prinera.interfaces.ConnectionFactoryInterface;
import br.com.prinera.network.SSHConnector;
import br.com.prinera.parses.Parser;
import br.com.prinera.validacoes.Parametro;
import br.com.prinera.validacoes.Validacao;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Logger;

public class ConnectionFactoryWithSSH implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(ConnectionFactoryWithSSH.class.getName());

    /**
     * The delegate does both jobs, building the URL and opening the connection; only the tunnel is
     * handled in this class.
     */
    private final ConnectionFactoryInterface factory;
    /**
     * Null until openConnectionWithSSH runs, and null again after either close method;
     * getConnectionWithSSH refuses to proceed while it is null.
     */
    private SSHConnector sshConnector;
    private Properties SSHProperties;
    private Properties DBProperties;

    /**
     * Leaves both Properties null, and getConnectionWithSSH throws while DBProperties is null, so
     * setDBProperties and setSSHProperties must be called before use.
     */
    public ConnectionFactoryWithSSH(ConnectionFactoryInterface factory) {
        this.factory = factory;
    }
    
    public ConnectionFactoryWithSSH(ConnectionFactoryInterface connectionFactory, Properties DBProperties, Properties SSHProperties){
    
      this.factory = connectionFactory;
      this.DBProperties = DBProperties;
      this.SSHProperties = SSHProperties;
    
    }

    public Properties getDBProperties() {
        return DBProperties;
    }

    public Properties getSSHProperties() {
        return SSHProperties;
    }

    public void setDBProperties(Properties DBProperties) {
        this.DBProperties = DBProperties;
    }

    public void setSSHProperties(Properties SSHProperties) {
        this.SSHProperties = SSHProperties;
    }

    /**
     * Creates and connects the tunnel unless one is connected. closeConnectionWithSSH and close
     * set sshConnector back to null, and a failed connect leaves it unconnected, so a later call
     * opens a new tunnel.
     */
    public void openConnectionWithSSH() {
        if (sshConnector == null || !sshConnector.isConnected()) {
            LOG.info("Inicializando conexão SSH.");
            sshConnector = new SSHConnector(SSHProperties);
            sshConnector.connect();
        }
    }

    public void closeConnectionWithSSH() {
        // Disconnects only a live tunnel, but the reference is cleared either way, so the next
        // open builds a fresh SSHConnector.
        if (sshConnector != null && sshConnector.isConnected()) {
            LOG.info("Encerrando Conexão SSH.");
            sshConnector.disconnect();
        }
        sshConnector = null;
    }

    public Connection getConnectionWithSSH() {
        // Checks only that a tunnel object exists, not that it is still connected.
        if (sshConnector == null) {
            throw new BusinessException("Não é possível estabelecer conexão com base de dados. Serviço SSH não configurado.");
        }
        if (DBProperties == null || DBProperties.isEmpty()) {
            throw new BusinessException("Arquivo de propriedades de Banco de Dados é inválido.");
        }
        // The array holds URL, username and password at indexes 0, 1 and 2, matching the argument
        // order of getConnection.
        String[] parametros = getDatabaseConfigurationsWithSSH(DBProperties, SSHProperties);
        return factory.getConnection(parametros[0], parametros[1], parametros[2]);
    }

    private String[] getDatabaseConfigurationsWithSSH(Properties db, Properties ssh) {
        // Both Properties objects are wrapped and checked together; if Validacao rejects either
        // one, a BusinessException is thrown before any property is read.
        Parametro dbFile = Parametro.novo(db, "sshPath", "getDefaultDatabaseConfigurationsWithSSH");
        Parametro sshFile = Parametro.novo(ssh, "dbPath", "getDefaultDatabaseConfigurationsWithSSH");
        if (!Validacao.parametrosSaoValidos(dbFile, sshFile)) {
            throw new BusinessException("Não foi possível carregar os arquivos de configuração para SSH e DB");
        }
        String localHost = ssh.getProperty("ssh.local_host");
        // The URL targets the local end of the tunnel (ssh.local_host and ssh.local_port), not a
        // remote database host.
        int localHostPort = Parser.stringToInteger(ssh.getProperty("ssh.local_port"));
        String dbName = db.getProperty("db.name");
        String dbUsername = db.getProperty("db.username");
        String dbPassword = db.getProperty("db.password");
        String dbJDBCDriver = db.getProperty("db.jdbc_driver");
        String dbSchema = db.getProperty("db.schema");
        String dbURL;
        if (dbSchema != null && !dbSchema.isEmpty()) {
            dbURL = factory.createDatabaseURL(dbJDBCDriver, localHost, localHostPort, dbName, dbSchema);
        } else {
            dbURL = factory.createDatabaseURL(dbJDBCDriver, localHost, localHostPort, dbName);
        }
        String[] parametros = new String[3];
        parametros[0] = dbURL;
        parametros[1] = dbUsername;
        parametros[2] = dbPassword;
        return parametros;
    }

    @Override
    public void close() throws Exception {
        // Unlike closeConnectionWithSSH, this disconnects any existing connector without first
        // checking isConnected.
        if (sshConnector != null) {
            sshConnector.disconnect();
        }
        sshConnector = null;
    }
}
