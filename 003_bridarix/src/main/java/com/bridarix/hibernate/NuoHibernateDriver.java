package com.bridarix.hibernate;

import com.bridarix.jdbc.ConnectionUrl;
import com.bridarix.jdbc.Driver;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The driver for Hibernate URLs {@code jdbc:com.bridarix.hib://host[:port][,host2[:port]...]/database}; it
 * connects as {@link Driver} does.
 */
public class NuoHibernateDriver extends Driver {
    public static final String PREFIX = "jdbc:com.bridarix.hib:";

    static {
        try {
            DriverManager.registerDriver(new NuoHibernateDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX + "//");
    }

    @Override
    public java.sql.Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return connect(new ConnectionUrl(PREFIX, url, info), null, null);
    }
}
