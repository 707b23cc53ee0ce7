/*
 * Value key for pooling connections: equals and hashCode both compare the user and the password,
 * each null-safe, so two keys built from the same credentials count as the same key.
 */
package com.bridarix.jdbc;

import com.bridarix.jdbc.pool.ObjectKey;

/**
 * Key of the pooled connections: connections opened for the same user and password are interchangeable.
 */
public class ConnectionKey implements ObjectKey {

    private final String user;
    private final String password;

    public ConnectionKey(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Connections are not grouped.
     */
    @Override
    public ObjectKey getGroupKey() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass key never equals a
        // plain ConnectionKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConnectionKey that = (ConnectionKey) o;
        if (user != null ? !user.equals(that.user) : that.user != null) {
            return false;
        }
        return password != null ? password.equals(that.password) : that.password == null;
    }

    @Override
    public int hashCode() {
        int result = user != null ? user.hashCode() : 0;
        // The multiplier 31 makes the order of the fields matter, so user "a" with password "b"
        // and the reverse usually hash differently.
        result = 31 * result + (password != null ? password.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The password is left out of this text.
        return "ConnectionKey{" + "user='" + user + '\'' + '}';
    }
}
