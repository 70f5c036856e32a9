/*
 * Contract shared by the plain and pooled factories: build a JDBC URL, with or without a schema,
 * and open a connection from it.
 */
package br.com.prinera.interfaces;

import java.sql.Connection;

public interface ConnectionFactoryInterface {

    Connection getConnection(String dbURL, String dbUsername, String dbPassword);

    String createDatabaseURL(String JDBCDriver, String hostName, int hostPort, String dataBaseName);

    String createDatabaseURL(String JDBCDriver, String hostName, int hostPort, String dataBaseName, String schema);

}
