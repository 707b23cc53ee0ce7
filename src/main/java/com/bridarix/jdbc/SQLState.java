/*
 * Lists the driver's error kinds, each pairing a five-character SQLSTATE string with a negative
 * numeric code, and maps a numeric code back to its constant. The static block fills a lookup map
 * from values() and skips any constant whose code is 0. Several constants share one state string,
 * such as "42000" for SYNTAX_ERROR, COMPILE_ERROR, DDL_ERROR and NO_SUCH_TABLE. The static helpers
 * accept a null constant and return 0 or null instead of throwing.
 */
package com.bridarix.jdbc;

import java.util.HashMap;
import java.util.Map;

public enum SQLState
{
    /**
     * The one-argument constructor leaves code at 0, so this constant is never put in the lookup
     * map and getSQLState(0) returns null.
     */
    NUMERIC_VALUE_OUT_OF_RANGE("22003"),

    SYNTAX_ERROR("42000", -1),
    FEATURE_NOT_YET_IMPLEMENTED("0A000", -2),
    BUG_CHECK("58000", -3),
    COMPILE_ERROR("42000", -4),
    RUNTIME_ERROR("58000", -5),
    IO_ERROR("08000", -6),
    NETWORK_ERROR("08000", -7),
    CONVERSION_ERROR("22000", -8),
    TRUNCATION_ERROR("22000", -9),
    CONNECTION_ERROR("08000", -10),
    DDL_ERROR("42000", -11),
    APPLICATION_ERROR("58000", -12),
    SECURITY_ERROR("58000", -13),
    DATABASE_CORRUPTION("58000", -14),
    VERSION_ERROR("58000", -15),
    LICENSE_ERROR("58000", -16),
    INTERNAL_ERROR("58000", -17),
    DEBUG_ERROR("58000", -18),
    LOST_BLOB("22000", -19),
    INCONSISTENT_BLOB("22000", -20),
    DELETED_BLOB("22000", -21),
    LOG_ERROR("58000", -22),
    DATABASE_DAMAGED("58000", -23),
    UPDATE_CONFLICT("40002", -24),
    NO_SUCH_TABLE("42000", -25),
    INDEX_OVERFLOW("58000", -26),
    UNIQUE_DUPLICATE("23000", -27),
    UNCOMMITTED_UPDATES("58000", -28),
    DEADLOCK("40001", -29),
    OUT_OF_MEMORY_ERROR("58000", -30),
    OUT_OF_RECORD_MEMORY_ERROR("58000", -31),
    LOCK_TIMEOUT("58000", -32),
    PLATFORM_ERROR("58000", -36),
    NO_SCHEMA("58000", -37),
    CONFIGURATION_ERROR("58000", -38),
    READ_ONLY_ERROR("58000", -39),
    NO_GENERATED_KEYS("58000", -40),
    THROWN_EXCEPTION("58000", -41),
    INVALID_TRANSACTION_ISOLATION("01000", -42),
    UNSUPPORTED_TRANSACTION_ISOLATION("0A000", -43),
    INVALID_UTF8("58000", -44),
    CONSTRAINT_ERROR("23001", -45),
    UPDATE_ERROR("58000", -46),
    I18N_ERROR("58000", -47),
    OPERATION_KILLED("HY008", -48),
    INVALID_STATEMENT("58000", -49),
    IS_SHUTDOWN("58000", -50),
    IN_QUOTED_STRING("58000", -51),
    BATCH_UPDATE_ERROR("58000", -52),
    JAVA_ERROR("58000", -53),
    INVALID_FIELD("58000", -54);

    /**
     * Static initializers run in textual order, so this map exists before the static block below
     * fills it.
     */
    private static final Map<Integer, SQLState> SQL_STATES = new HashMap<Integer, SQLState>();

    private int code;
    private String state;

    static {
        for (SQLState sqlState : SQLState.values()) {
            // Code 0 means "no numeric code" and is kept out of the map.
            if (sqlState.getCode() != 0) {
                SQL_STATES.put(sqlState.getCode(), sqlState);
            }
        }
    }

    SQLState(String state)
    {
        this.state = state;
    }

    SQLState(String state, int code)
    {
        this.state = state;
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public String getState()
    {
        return state;
    }

    /**
     * A null constant yields 0, the same value NUMERIC_VALUE_OUT_OF_RANGE reports.
     */
    public static int getCode(SQLState sqlState)
    {
        return sqlState != null ? sqlState.getCode() : 0;
    }

    public static String getState(SQLState sqlState)
    {
        return sqlState != null ? sqlState.getState() : null;
    }

    /**
     * An unknown code makes getSQLState return null, which getState(SQLState) turns into a null
     * state.
     */
    public static String getState(int code)
    {
        return getState(getSQLState(code));
    }

    /**
     * Codes with no constant, such as -33 to -35 or any positive number, return null.
     */
    public static SQLState getSQLState(int code)
    {
        return SQL_STATES.get(code);
    }
}
