/*
 * Holds the tuning values of an object pool as mutable fields behind getters and setters, and none
 * of them are checked or clamped, so negative or conflicting values such as minIdle above maxIdle
 * are stored exactly as given. Readers take each value through its getter, and toString prints the
 * full set for logging.
 */
package com.bridarix.jdbc.pool;

/**
 * Settings of an {@link ObjectPool}; times are in milliseconds and a limit of 0 means none.
 */
public class ObjectPoolConfig {

    /**
     * Shared instance built with the field defaults; it is final but its setters still work, so
     * changing a value on it changes it for every holder of this reference.
     */
    public static final ObjectPoolConfig DEFAULT_OBJECT_POOL_CONFIG = new ObjectPoolConfig();

    private long initialSize;
    /**
     * Active and idle objects both default to 100, while initialSize, minIdle, maxWait and maxAge
     * start at 0, which the class comment reads as no limit.
     */
    private long maxActive = 100;
    private long maxActivePerGroup;
    private long maxIdle = 100;
    private long minIdle;
    private long maxWait;
    private long maxAge;
    private boolean testOnBorrow;
    private boolean testOnReturn;
    private boolean testWhileIdle;
    /**
     * Defaults of 30000 ms (30 s) between validations and 5000 ms (5 s) for idle validation.
     */
    private long validationInterval = 30000;
    private long idleValidationInterval = 5000;

    public ObjectPoolConfig() {
    }

    public long getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(long initialSize) {
        this.initialSize = initialSize;
    }

    public long getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(long maxActive) {
        this.maxActive = maxActive;
    }

    public long getMaxActivePerGroup() {
        return maxActivePerGroup;
    }

    public long getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(long maxIdle) {
        this.maxIdle = maxIdle;
    }

    public long getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(long minIdle) {
        this.minIdle = minIdle;
    }

    public long getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(long maxWait) {
        this.maxWait = maxWait;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public boolean isTestOnReturn() {
        return testOnReturn;
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }

    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    public long getValidationInterval() {
        return validationInterval;
    }

    public void setValidationInterval(long validationInterval) {
        this.validationInterval = validationInterval;
    }

    public long getIdleValidationInterval() {
        return idleValidationInterval;
    }

    public void setIdleValidationInterval(long idleValidationInterval) {
        this.idleValidationInterval = idleValidationInterval;
    }

    @Override
    public String toString() {
        // Prints every field, including those left at their defaults; a fresh instance shows
        // maxActive=100, maxIdle=100, validationInterval=30000 and idleValidationInterval=5000,
        // with every other value 0 or false.
        return "ObjectPoolConfig{" + "initialSize=" + initialSize + ", maxActive=" + maxActive
                + ", maxActivePerGroup=" + maxActivePerGroup + ", maxIdle=" + maxIdle + ", minIdle=" + minIdle
                + ", maxWait=" + maxWait + ", maxAge=" + maxAge + ", testOnBorrow=" + testOnBorrow
                + ", testOnReturn=" + testOnReturn + ", testWhileIdle=" + testWhileIdle
                + ", validationInterval=" + validationInterval + ", idleValidationInterval="
                + idleValidationInterval + '}';
    }
}
