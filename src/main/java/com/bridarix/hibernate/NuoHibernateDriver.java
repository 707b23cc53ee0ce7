package com.bridarix.hibernate;

import com.bridarix.jdbc.Driver;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The driver for Hibernate URLs {@code jdbc:com.bridarix.hib://host[:port][,host2[:port]...]/database}; it
 * accepts and connects as {@link Driver} does, under its own prefix.
 */
public class NuoHibernateDriver extends Driver {
    public static final String PREFIX = "jdbc:com.bridarix.hib:";

    static {
        try {
            // Runs once on class load so DriverManager can route URLs with this prefix. If
            // registration fails, the class cannot be initialised.
            DriverManager.registerDriver(new NuoHibernateDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }
}
