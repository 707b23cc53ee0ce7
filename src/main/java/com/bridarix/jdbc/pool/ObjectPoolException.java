package com.bridarix.jdbc.pool;

/**
 * Thrown when no object could be taken from the pool, such as after waiting maxWait for a permit.
 */
public class ObjectPoolException extends RuntimeException {

    /**
     * Unchecked, so callers of the pool need not declare or catch it.
     */
    public ObjectPoolException(String message) {
        super(message);
    }
}
