/*
 * Drives DefaultObjectPool with a counting factory of StringBuilder objects. Flags set by the
 * tests decide whether validation, activation and passivation succeed, and closed objects are
 * recorded. Each test builds its pool through the pool helper, which sets max active, max wait and
 * test-on-borrow, a validation interval of 1 and an idle validation interval of 0. The tests then
 * check reuse of returned objects, timeouts at the active limit, the permits left after objects
 * are closed on borrow or on failed activation, and eviction down to max idle across keys.
 */
package com.bridarix.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DefaultObjectPoolTest {

    /**
     * Keys have a null group key and, unless overridden as in the eviction test, identity
     * equality.
     */
    static class Key implements ObjectKey {
        @Override
        public ObjectKey getGroupKey() {
            return null;
        }
    }

    /** Makes numbered objects; those in {@code broken} fail validation, closed ones are recorded. */
    static class Factory implements ObjectFactory<Key, StringBuilder, String> {
        /**
         * Counts createObject calls. The pre-increment numbers the objects object1, object2 and so
         * on.
         */
        int created;
        /**
         * StringBuilder keeps Object's equals and hashCode, so this set matches exact instances,
         * not equal text.
         */
        final Set<StringBuilder> broken = new HashSet<>();
        boolean activationFails;
        final List<StringBuilder> closed = new ArrayList<>();
        /**
         * When false, a returned object is not kept idle; returnedObjectIsReused expects the pool
         * to close it instead.
         */
        boolean passivate = true;

        public StringBuilder createObject(Key key, String info) {
            return new StringBuilder("object" + ++created);
        }

        public boolean validateObject(Key key, StringBuilder object, String info) {
            return !broken.contains(object);
        }

        public void activateObject(Key key, StringBuilder object, String info) {
            if (activationFails) {
                throw new IllegalStateException("activation failed");
            }
        }

        public boolean passivateObject(Key key, StringBuilder object, String info) {
            return passivate;
        }

        public void closeObject(Key key, StringBuilder object, String info) {
            closed.add(object);
        }
    }

    private final Key key = new Key();
    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test starts with a
     * fresh factory and zero counts.
     */
    private final Factory factory = new Factory();

    private DefaultObjectPool<Key, StringBuilder, String> pool(long maxActive, long maxWait, boolean testOnBorrow) {
        return pool(maxActive, maxWait, testOnBorrow, new ObjectPoolConfig());
    }

    private DefaultObjectPool<Key, StringBuilder, String> pool(long maxActive, long maxWait, boolean testOnBorrow,
            ObjectPoolConfig config) {
        config.setMaxActive(maxActive);
        config.setMaxWait(maxWait);
        config.setTestOnBorrow(testOnBorrow);
        config.setValidationInterval(1);
        config.setIdleValidationInterval(0);
        DefaultObjectPool<Key, StringBuilder, String> pool = new DefaultObjectPool<>();
        pool.setObjectPoolConfig(config);
        pool.setObjectFactory(factory);
        return pool;
    }

    @Test
    void returnedObjectIsReused() throws Exception {
        DefaultObjectPool<Key, StringBuilder, String> pool = pool(2, 0, false);
        StringBuilder first = pool.borrowObject(key, "info");
        assertEquals(1, pool.getActiveObjects());
        pool.returnObject(key, first, null);
        assertEquals(0, pool.getActiveObjects());
        assertEquals(1, pool.getIdleObjects());
        // Same instance and still one creation, so the idle object was reused rather than a new
        // one made.
        assertSame(first, pool.borrowObject(key, "info"));
        assertEquals(1, factory.created);

        factory.passivate = false;
        // The object was borrowed again just above, so this is a proper return that now fails
        // passivation.
        pool.returnObject(key, first, null);
        assertEquals(List.of(first), factory.closed);
        assertEquals(0, pool.getIdleObjects());
        pool.close();
        // Once closed, the pool refuses further borrows with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> pool.borrowObject(key, "info"));
    }

    @Test
    void maxActiveReachedTimesOutAfterMaxWait() throws Exception {
        // One active object at most and a wait of 100, so a second borrow must block and then
        // fail.
        DefaultObjectPool<Key, StringBuilder, String> pool = pool(1, 100, false);
        StringBuilder first = pool.borrowObject(key, "info");
        long start = System.nanoTime();
        ObjectPoolException e = assertThrows(ObjectPoolException.class, () -> pool.borrowObject(key, "info"));
        // The lower bound of 90 ms leaves a margin below the configured wait of 100.
        assertTrue(System.nanoTime() - start >= 90_000_000L);
        assertTrue(e.getMessage().startsWith("Timeout in "), e.getMessage());

        // Returning the object frees the single permit, so the next borrow gets the same instance
        // without waiting.
        pool.returnObject(key, first, null);
        assertSame(first, pool.borrowObject(key, "info"));
    }

    @Test
    void invalidObjectIsClosedOnBorrow() throws Exception {
        DefaultObjectPool<Key, StringBuilder, String> pool = pool(1, 100, true);
        StringBuilder first = pool.borrowObject(key, "info");
        pool.returnObject(key, first, null);
        factory.broken.add(first);
        // The pause lets time pass after the return. With testOnBorrow and an interval of 1, the
        // broken object is then rejected and closed on the next borrow.
        Thread.sleep(5);

        StringBuilder second = pool.borrowObject(key, "info");
        assertNotSame(first, second);
        assertEquals(List.of(first), factory.closed);
        // the permit of the closed object was given back: only the new object holds one
        pool.setName("test");
        assertEquals("[Pool name: test, Active: 1, Idle: 0, Permits available: 0]", pool.getPoolState());
    }

    @Test
    void negativeWaitFailsAtOnceWithoutAPermit() throws Exception {
        // A negative max wait makes the second borrow fail at once, and the active count stays 1,
        // so the failed attempt holds no permit.
        DefaultObjectPool<Key, StringBuilder, String> noWait = pool(1, -1, false);
        noWait.borrowObject(key, "info");
        assertThrows(ObjectPoolException.class, () -> noWait.borrowObject(key, "info"));
        assertEquals(1, noWait.getActiveObjects());
    }

    @Test
    void failedActivationClosesTheObjectAndGivesBackItsPermit() throws Exception {
        DefaultObjectPool<Key, StringBuilder, String> pool = pool(1, 100, false);
        StringBuilder first = pool.borrowObject(key, "info");
        pool.returnObject(key, first, null);
        factory.activationFails = true;
        // The factory's exception reaches the caller unwrapped as IllegalStateException.
        assertThrows(IllegalStateException.class, () -> pool.borrowObject(key, "info"));
        assertEquals(List.of(first), factory.closed);
        assertEquals(0, pool.getActiveObjects());
        assertEquals(0, pool.getIdleObjects());
        // A new object can be borrowed with max active 1, showing the permit was released when
        // activation failed.
        assertNotSame(first, pool.borrowObject(key, "info"));
    }

    @Test
    void evictionTrimsEveryQueueAndLeavesTheSharedConfig() throws Exception {
        // Fixed hash codes 0 and 1 give the two keys a predictable order in hash-ordered maps.
        // emptyFirst keeps its only object borrowed, so it has no idle objects while the other key
        // has three.
        Key emptyFirst = new Key() {
            @Override
            public int hashCode() {
                return 0;
            }
        };
        Key full = new Key() {
            @Override
            public int hashCode() {
                return 1;
            }
        };
        ObjectPoolConfig config = new ObjectPoolConfig();
        // Set before calling pool(), which adds its own settings to this same config object.
        config.setMaxIdle(1);
        DefaultObjectPool<Key, StringBuilder, String> pool = pool(10, 0, false, config);
        pool.borrowObject(emptyFirst, "info");
        List<StringBuilder> borrowed = List.of(pool.borrowObject(full, "info"), pool.borrowObject(full, "info"),
                pool.borrowObject(full, "info"));
        for (StringBuilder object : borrowed) {
            pool.returnObject(full, object, null);
        }
        // The preemptive timeout aborts the test if evictObjects never returns. Three idle objects
        // must be trimmed to max idle 1.
        assertTimeoutPreemptively(Duration.ofSeconds(5), pool::evictObjects);
        assertEquals(1, pool.getIdleObjects());

        // Closing a pool that was never given a config must leave the shared default config's idle
        // validation interval unchanged.
        long interval = ObjectPoolConfig.DEFAULT_OBJECT_POOL_CONFIG.getIdleValidationInterval();
        new DefaultObjectPool<Key, StringBuilder, String>().close();
        assertEquals(interval, ObjectPoolConfig.DEFAULT_OBJECT_POOL_CONFIG.getIdleValidationInterval());
    }
}
