package com.bridarix.jdbc;

/**
 * A java.sql.SQLFeatureNotSupportedException carrying the driver's SQLState and its code.
 */
public class SQLFeatureNotSupportedException extends java.sql.SQLFeatureNotSupportedException
{
    private static final long serialVersionUID = 1L;

    public SQLFeatureNotSupportedException(String reason, SQLState sqlState)
    {
        // The state string becomes the SQLState, and the code is passed as the vendor error code.
        super(reason, sqlState.getState(), sqlState.getCode());
    }
}
