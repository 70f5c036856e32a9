package br.com.prinera.network;

import br.com.prinera.exceptions.DatabaseException;
import br.com.prinera.parses.Parser;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * An SSH session that forwards ssh.local_host:ssh.local_port to ssh.remote_host:ssh.remote_port,
 * as the SSH server sees them. The same Properties are handed to JSch as session settings, so a
 * caller may set JSch's own keys there, such as StrictHostKeyChecking.
 */
public class SSHConnector {

    private static final Logger LOG = Logger.getLogger(SSHConnector.class.getName());

    private final Properties SSHProperties;
    private Session session;

    public SSHConnector(Properties SSHProperties) {
        this.SSHProperties = SSHProperties;
    }

    public void connect() {
        try {

            session = new JSch().getSession(SSHProperties.getProperty("ssh.username"),
                    SSHProperties.getProperty("ssh.host"),
                    Parser.stringToInteger(SSHProperties.getProperty("ssh.port")));
            session.setPassword(SSHProperties.getProperty("ssh.password"));
            session.setConfig(SSHProperties);
            session.connect();
            session.setPortForwardingL(SSHProperties.getProperty("ssh.local_host"),
                    Parser.stringToInteger(SSHProperties.getProperty("ssh.local_port")),
                    SSHProperties.getProperty("ssh.remote_host"),
                    Parser.stringToInteger(SSHProperties.getProperty("ssh.remote_port")));
            LOG.info("Conexão SSH estabelecida.");

        } catch (JSchException jsche) {

            disconnect();
            throw new DatabaseException("Falha ao abrir conexão SSH.", jsche.getMessage());

        }
    }

    /**
     * Ending the session also ends its port forwarding.
     */
    public void disconnect() {
        if (session != null) {
            session.disconnect();
        }
    }

    public boolean isConnected() {
        return session != null && session.isConnected();
    }

}
