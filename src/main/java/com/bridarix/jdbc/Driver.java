package com.bridarix.jdbc;

import com.bridarix.impl.Configuration;
import com.bridarix.jdbc.logger.Logger;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * JDBC driver for URLs {@code jdbc:com.bridarix://host[:port][,host2[:port]...]/database[?property=value...]}.
 * The hosts are brokers (engines with {@code direct=true}), tried in turn until one connects.
 */
public class Driver implements java.sql.Driver {
  public static final String PREFIX = "jdbc:com.bridarix:";

  static {
    try {
      DriverManager.registerDriver(new Driver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Driver() {
  }

  public String getPrefix() {
    return PREFIX;
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(getPrefix() + "//");
  }

  @Override
  public java.sql.Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    return connect(new ConnectionUrl(getPrefix(), url, info), null, null);
  }

  /**
   * Opens a connection to the first of the URL's hosts that answers.
   *
   * @param errorHandler told of network errors on the connection, may be null
   * @param logger told of the hosts that fail, may be null
   */
  public Connection connect(ConnectionUrl connectionUrl, RemConnection.ErrorHandler errorHandler, Logger logger)
      throws SQLException {
    SQLException failure = new SQLException("No host in URL " + connectionUrl.getUrl());
    for (String host : connectionUrl.getHosts()) {
      RemConnection connection = new RemConnection();
      connection.errorHandler = errorHandler;
      try {
        connection.openDatabase(host, 0, connectionUrl.getDatabase(), connectionUrl.getProperties(),
            connectionUrl.getUrl());
        return connection;
      } catch (SQLException e) {
        if (logger != null) {
          logger.warn("Cannot connect to " + host, e);
        }
        failure = e;
      }
    }
    throw failure;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return Configuration.SERVER_VERSION_MAJOR;
  }

  @Override
  public int getMinorVersion() {
    return Configuration.SERVER_VERSION_MINOR;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger is not supported");
  }
}
