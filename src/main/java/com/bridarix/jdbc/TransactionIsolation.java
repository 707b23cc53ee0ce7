package com.bridarix.jdbc;

/**
 * Supported transaction isolation modes
 */
public interface TransactionIsolation {
    /**
     * Transaction isolation level: {@code WRITE_COMMITTED}
     */
    public static final int TRANSACTION_WRITE_COMMITTED = 5;

    /**
     * Transaction isolation level: {@code CONSISTENT_READ}
     */
    public static final int TRANSACTION_CONSISTENT_READ = 7;
}
