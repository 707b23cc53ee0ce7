/*
 * Throws a SQLFeatureNotSupportedException with FEATURE_NOT_YET_IMPLEMENTED, whose message names
 * the stack frame described by StackFrameInfo(2).
 */
package com.bridarix.jdbc;

import java.sql.SQLException;

import com.bridarix.impl.util.StackFrameInfo;

public class Utils
{
    public static void notYetImplemented() throws SQLException
    {
        throw new SQLFeatureNotSupportedException(
            String.format("Method %s is not yet implemented", new StackFrameInfo(2)),
            SQLState.FEATURE_NOT_YET_IMPLEMENTED);
    }
}
