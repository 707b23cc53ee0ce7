/*
 * Keyed object pool that keeps idle values in one concurrent queue per key, keeps a state record
 * (creation time, last validation, info) for each value, and limits borrowed values with a permit
 * lock. borrowObject takes a permit, then polls the key's queue or asks the factory for a new
 * value. returnObject passivates the value back into the queue and gives the permit back, so a
 * borrowed value holds one permit until it is returned or closed. A daemon timer periodically runs
 * evictObjects, which trims idle values above maxIdle, closes aged or invalid ones, refills toward
 * minIdle and drops empty queues. setObjectFactory must be called before any value is created, and
 * setObjectPoolConfig reruns init, replacing the lock and the timer.
 */
package com.bridarix.jdbc.pool;

import com.bridarix.jdbc.logger.Logger;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultObjectPool<K extends ObjectKey, V, I> implements ObjectPool<K, V, I> {

    /**
     * The default name joins the nested task class's simple name with this instance's identity
     * hash, so pools can be told apart in logs and errors.
     */
    private String name = EvictionTask.class.getSimpleName() + System.identityHashCode(this);
    private Logger logger;
    // Maintain set of objects per key in the pool
    private ConcurrentHashMap<K, Queue<V>> objectMap = new ConcurrentHashMap<K, Queue<V>>();
    // Maintain map of created objects along with their corresponding state
    private ConcurrentHashMap<V, ObjectState> stateMap = new ConcurrentHashMap<V, ObjectState>();
    /**
     * Counts values currently lent out. It rises on borrow and falls on return or on failed
     * activation. It is separate from the semaphore of the same name inside BlockObjectLock.
     */
    private AtomicLong activeObjects = new AtomicLong(0);
    /**
     * Counts values sitting in the queues; fillPool compares the sum of this and the active
     * counter with minIdle.
     */
    private AtomicLong idleObjects = new AtomicLong(0);
    private Timer evictionTimer;
    private ObjectFactory<K, V, I> objectFactory;
    private ObjectPoolConfig objectPoolConfig = ObjectPoolConfig.DEFAULT_OBJECT_POOL_CONFIG;
    /**
     * init sets this to false and close sets it to true. checkOpen reads it at the start of
     * addObject, borrowObject, returnObject, removeObject and close.
     */
    private AtomicBoolean closed;
    /**
     * initializeActiveCounter picks this from the config limits, and it is replaced each time init
     * runs.
     */
    private ObjectLock<K> objectLock;
    /**
     * fillPool invokes this; while it is null, no refilling happens.
     */
    private FillCallbackRunnable fillCallback;

    public DefaultObjectPool() {
        init();
    }

    /**
     * Reopens the pool and rebuilds the lock and eviction timer from the current config; the
     * constructor calls it and setObjectPoolConfig calls it again.
     */
    protected void init() {
        closed = new AtomicBoolean(false);
        initializeActiveCounter();
        initEvictionTaskIfNeeded();
    }

    @Override
    public void initializeActiveCounter() {
        // The limits are longs in the config and are narrowed to int for the semaphores.
        int maxActive = (int) objectPoolConfig.getMaxActive();
        int maxActivePerGroup = (int) objectPoolConfig.getMaxActivePerGroup();        
        // If both limits are zero or below, nothing is bounded, so a no-op lock is used.
        // Otherwise, for example with maxActive 10 and maxActivePerGroup 0, a BlockObjectLock
        // holds one global semaphore of 10 permits and no per-group semaphores.
        objectLock = (maxActive <= 0 && maxActivePerGroup <= 0) ? 
        		new GrowObjectLock() : 
        		new BlockObjectLock(maxActive, maxActivePerGroup);
    }

    public void initEvictionTaskIfNeeded() {
        long delay = objectPoolConfig.getIdleValidationInterval();
        // An earlier timer is cancelled first, so rerunning init does not leave two eviction tasks
        // running.
        if (evictionTimer != null) {
            evictionTimer.cancel();
            evictionTimer = null;
        }
        if (delay > 0) {
            // use daemon timer to allow JVM to exit normally
            evictionTimer = new Timer(true);
            // The first run comes after one interval and then repeats every interval, in
            // milliseconds as for java.util.Timer; for example, 60000 runs eviction about once a
            // minute.
            evictionTimer.schedule(new EvictionTask(), delay, delay);
        }
    }

    @Override
    public long getActiveObjects() {
        return activeObjects.get();
    }

    @Override
    public long getIdleObjects() {
        return idleObjects.get();
    }

    @Override
    public String getPoolState() {
        StringBuilder state = new StringBuilder();
        state.append("[Pool name: " + name);
        state.append(", Active: " + activeObjects.get());
        state.append(", Idle: " + idleObjects.get());
        // Shows -1 when there is no global semaphore.
        state.append(", Permits available: " + objectLock.getAvailablePermits());        
        state.append("]");
        return state.toString();
    }

    /**
     * Synchronized on the pool so an offer cannot interleave with evictObjects dropping empty
     * queues under the same monitor; otherwise a value could land in a queue just removed from
     * objectMap.
     */
    private synchronized boolean synchronizedOffer(K key, V object) {
        Queue<V> objects = getObjects(key);
        return objects.offer(object);
    }

    /**
     * Creates a value through the factory and puts it straight into the idle queue without taking
     * a permit, since idle values hold none. If the offer fails, the value is closed without
     * touching counters or permits.
     */
    @Override
    public void addObject(K key, I info) throws Exception {
        checkOpen();
        V object = createObject(key, info);
        if (synchronizedOffer(key, object)) {
            idleObjects.incrementAndGet();
            if (logger != null) {
                logger.trace("Added " + object + " to pool " + getPoolState());
            }
        } else {
            closeObject(key, object, false, false);
        }
    }

    /**
     * Takes a permit for the key, then either reuses the head of the idle queue or creates a new
     * value. A reused value that fails validation is closed, which gives its permit back, and the
     * loop takes a fresh permit and tries again. On success the caller holds one permit and the
     * value counts as active until returnObject.
     */
    @Override
    public V borrowObject(K key, I info) throws Exception {
        checkOpen();
        boolean testOnBorrow = objectPoolConfig.isTestOnBorrow();
        V object;
        while (true) {
            if (logger != null) {
                logger.trace("Waiting for permit " + getPoolState());
            }
            // With a BlockObjectLock this waits, times out or fails according to maxWait.
            objectLock.acquire(key);
            if (logger != null) {
                logger.trace("Acquired permit " + getPoolState());
            }
            // There are now two authorized uses of the objects queue:
            //   1. Removing an object from the queue
            //   2. Adding an object to the queue
            Queue<V> objects = getObjects(key);
            object = objects.poll();
            // When the queue is empty, a new value is created instead. If creation fails, the
            // permit is given back so it is not lost.
            if (object == null) {
                try {
                    if (logger != null) {
                        logger.trace("Creating new object " + getPoolState());
                    }
                    object = createObject(key, info);
                    activeObjects.incrementAndGet();
                    if (logger != null) {
                        logger.trace("Created new " + object + " " + getPoolState());
                    }
                } catch (Exception exception) {
                    objectLock.release(key);
                    throw exception;
                }
                break;
            } else {
                if (logger != null) {
                    logger.trace("Got " + object + " from queue " + getPoolState());
                }
                ObjectState state = stateMap.get(object);
                if (state == null) {
                    if (logger != null) {
                        logger.warn("No state found for " + object);
                    }
                }
                long age = System.currentTimeMillis();
                // Validation runs only when testOnBorrow is set. Even then, validateObject skips
                // the factory check if the value was validated within validationInterval.
                if (!testOnBorrow || validateObject(key, object)) {
                    // Counters move before activation, so a failure below only has to undo the
                    // active count. Idle has already been lowered, so closeObject is told not to
                    // lower it again.
                    activeObjects.incrementAndGet();
                    idleObjects.decrementAndGet();
                    // If activation throws, the object is closed and its permit given back.
                    try {
                        objectFactory.activateObject(key, object, info);
                    } catch (Exception exception) {
                        activeObjects.decrementAndGet();
                        closeObject(key, object, false, true);
                        throw exception;
                    }
                    break;
                } else {
                    if (logger != null) {
                        logger.trace("Closing " + object + " " + getPoolState());
                    }
                    // didn't succeed to get a valid object. So, let's goto the beginning of the loop and try again.
                    closeObject(key, object, true, true);
                }
            }
        }
        if (logger != null) {
            logger.trace("Acquired " + object + " " + getPoolState());
        }
        return object;
    }

    /**
     * Stores the caller's info on the value's state, optionally validates, and then queues or
     * closes the value. Once past the open check, the finally block lowers the active count and
     * releases the permit taken in borrowObject, whichever branch ran.
     */
    @Override
    public void returnObject(K key, V object, I info) throws SQLException {
        if (closed.get()) {
            // A closed pool keeps nothing, so an object returned late is closed.
            closeObject(key, object, false, false);
        }
        checkOpen();
        // putIfAbsent keeps an existing state, so the creation time used for maxAge survives
        // borrow and return.
        ObjectState state = addObjectState(object);
        if (info != null) {
            state.setInfo(info);
        }
        boolean testOnReturn = objectPoolConfig.isTestOnReturn();
        try {
            if (!testOnReturn || validateObject(key, object)) {
                returnObject(key, object);
            } else {
                if (logger != null) {
                    logger.trace("Closing " + object + getPoolState());
                }
                closeObject(key, object, false, false);
                if (logger != null) {
                    logger.trace("Closed " + object + getPoolState());
                }
            }
        } finally {
            activeObjects.decrementAndGet();
            objectLock.release(key);
        }
        if (logger != null) {
            logger.trace("Return done for " + object + " " + getPoolState());
        }
    }

    /**
     * Only values waiting in the idle queue can be removed; a borrowed value is not in the queue
     * and is left alone. Removal lowers the idle count but releases no permit, since idle values
     * hold none.
     */
    @Override
    public void removeObject(K key, V object) throws Exception {
        checkOpen();
        Queue<V> objects = getObjects(key);
        if (objects != null && objects.remove(object)) {
            if (logger != null) {
                logger.trace("Removed " + object + " from pool " + getPoolState());
            }
            closeObject(key, object, true, false);
            return;
        }
        if (logger != null) {
            logger.trace("removeObject " + object + " not found in queue" + getPoolState());
        }
    }

    /**
     * Passivates the value with the info stored on its state. True sends it back to the idle queue
     * and false closes it. A value without a state record is neither queued nor closed, and the
     * caller still releases the permit.
     */
    protected void returnObject(K key, V object) throws SQLException {
        ObjectState state = stateMap.get(object);
        if (state == null) {
            if (logger != null) {
                logger.warn("No state found for " + object);
            }
            return;
        }
        if (objectFactory.passivateObject(key, object, state.getInfo())) {
            synchronizedOffer(key, object);
            idleObjects.incrementAndGet();
            if (logger != null) {
                logger.trace("Returned " + object + " to queue " + getPoolState());
            }
        } else {
            if (logger != null) {
                logger.trace("Failed to put" + object + " in queue " + getPoolState());
            }
            closeObject(key, object, false, false);
        }
    }

    /**
     * Marks the pool closed before draining, so concurrent add, borrow and remove calls fail
     * checkOpen. Only idle values in the queues are closed here, and a second call throws from
     * checkOpen.
     */
    @Override
    public void close() throws Exception {
        checkOpen();
        closed.set(true);
        // Stop eviction task. The config may be shared with other pools, so it is left as it is.
        if (evictionTimer != null) {
            evictionTimer.cancel();
            evictionTimer = null;
        }
        for (Map.Entry<K, Queue<V>> entry : objectMap.entrySet()) {
            K key = entry.getKey();
            Queue<V> queue = entry.getValue();
            V object;
            while ((object = queue.poll()) != null) {
                // Closing lowers the idle count but releases no permit, as in removeObject.
                closeObject(key, object, true, false);
            }
        }
    }

    protected final void checkOpen() {
        if (closed.get()) {
            if (logger != null) {            	
                logger.error(String.format("Pool %s is not open", getName()));
            }
            throw new IllegalStateException(String.format("Pool %s is not open", getName()));
        }
    }

    /**
     * Creates the key's queue on first use. When two threads race, putIfAbsent lets only one queue
     * into the map, and the losing thread reads back the stored one.
     */
    protected Queue<V> getObjects(K objectKey) {
        Queue<V> result = objectMap.get(objectKey);
        if (result == null) {
            result = new ConcurrentLinkedQueue<V>();
            Queue<V> queue = objectMap.putIfAbsent(objectKey, result);
            if (queue != null) {
                result = objectMap.get(objectKey);
            }
        }
        return result;
    }

    /**
     * The state record with the creation info is registered right after the factory call, so later
     * validation, passivation and close have the info they need.
     */
    protected V createObject(K key, I info) throws Exception {
        V object = objectFactory.createObject(key, info);
        addObjectState(object).setInfo(info);
        return object;
    }

    /**
     * Returns the state already recorded for the value if there is one, otherwise the newly stored
     * one.
     */
    protected ObjectState addObjectState(V object) {
        ObjectState newState = new ObjectState();
        ObjectState oldState = stateMap.putIfAbsent(object, newState);
        return oldState != null ? oldState : newState;
    }

    /**
     * Returns true without asking the factory unless validationInterval is positive and more than
     * that much time has passed since the last check. For example, with an interval of 30000, a
     * last validation at 100000 and now at 120000, 120000 > 130000 is false, so true is returned
     * unchecked. A new state starts with validateTime 0, so its first check runs.
     */
    protected boolean validateObject(K key, V object) {
        boolean result = true;
        long validationInterval = objectPoolConfig.getValidationInterval();
        // Continue only if validationInterval is set and the last validation was longer back than validationInterval
        if (validationInterval > 0) {
            ObjectState state = stateMap.get(object);
            if (state == null) {
                if (logger != null) {
                    logger.warn("Found null state for " + object);
                }
            }
            if (state != null && System.currentTimeMillis() > state.getValidateTime() + validationInterval) {
                if (logger != null) {
                    logger.trace("Validating " + object);
                }
                result = objectFactory.validateObject(key, object, state.getInfo());
                // The time is stamped even when validation fails; each caller closes a value that
                // fails.
                state.setValidateTime(System.currentTimeMillis());
                if (logger != null) {
                    if (result) {
                        logger.trace(object + " validated successfully");
                    } else {
                        logger.trace(object + " validation failed");
                    }
                }
            }
        }
        return result;
    }

    /**
     * decrementIdleObjects is true when the value came from the idle queue and still counts as
     * idle. releaseLock is true when the caller holds a permit for it. A value without a state
     * record is not passed to the factory.
     */
    protected void closeObject(K key, V object, boolean decrementIdleObjects, boolean releaseLock) {
        ObjectState state = stateMap.get(object);
        if (state == null) {
            if (logger != null) {
                logger.warn("Found null state for " + object + ". Not proceeding to close it.");
            }
            return;
        }
        closeObject(key, object, state.getInfo(), decrementIdleObjects, releaseLock);
    }

    /**
     * The finally block drops the state and adjusts counters and permits even if the factory's
     * close throws, so a failing close does not leak a permit; the exception still reaches the
     * caller.
     */
    private void closeObject(K key, V object, I info, boolean decrementIdleObjects, boolean releaseLock) {
        try {
            objectFactory.closeObject(key, object, info);
        } finally {
            stateMap.remove(object);
            if (decrementIdleObjects) {
                idleObjects.decrementAndGet();
            }
            if (releaseLock) {
                objectLock.release(key);
            }
            if (logger != null) {
                logger.trace("Closed " + object + " " + getPoolState());
            }
        }
    }

    @Override
    public ObjectFactory<K, V, I> getObjectFactory() {
        return objectFactory;
    }
    
    @Override
    public void setObjectFactory(ObjectFactory<K, V, I> objectFactory) {
        this.objectFactory = objectFactory;
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public void setName(String name) {
        this.name = name;
    }


    @Override
    public Logger getLogger() {
        return logger;
    }


    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }


    @Override
    public ObjectPoolConfig getObjectPoolConfig() {
        return objectPoolConfig;
    }


    /**
     * A null config falls back to the default. init runs afterwards, reopening the pool and
     * replacing the lock and the eviction timer, so the new limits and interval take effect.
     */
    @Override
    public void setObjectPoolConfig(ObjectPoolConfig objectPoolConfig) {
        this.objectPoolConfig = objectPoolConfig != null ? objectPoolConfig : ObjectPoolConfig.DEFAULT_OBJECT_POOL_CONFIG;
        init();
    }
    
    @Override
    public void setFillCallback(FillCallbackRunnable callback) {
        fillCallback = callback;
    }

    /**
     * Calls the callback until idle plus active reaches minIdle or the pool closes. For example,
     * with minIdle 5, 2 idle and 1 active, it runs twice if each run adds one value. A callback
     * that adds nothing keeps the loop going, and an exception ends it with a log entry.
     */
    protected void fillPool() {
        long minIdle = objectPoolConfig.getMinIdle();
        if (minIdle == 0 || fillCallback == null) {
            return;
        }
        int numObjectsCreated = 0;
        if (logger != null) {
            logger.trace("Creating objects to fill pool up to minIdle " + getPoolState());
        }
        try {
            while (!closed.get() && (idleObjects.get() + activeObjects.get()) < minIdle) {
                fillCallback.run();
                numObjectsCreated++;
            }
            if (logger != null) {
                logger.trace("Created " + numObjectsCreated + " objects to fill pool " + getPoolState());
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.error("Fillpool failed in pool: " + name, e);
            }
        }
    }

    /**
     * Works in four steps, in order: close idle values above maxIdle, close values older than
     * maxAge or failing validation, refill toward minIdle, then drop empty queues. A value is
     * taken out of its queue only while a permit for its key is held, the same rule borrowObject
     * follows. closeObject or an explicit release gives that permit back.
     */
    protected void evictObjects() throws Exception {
        if (logger != null) {
            logger.trace("Eviction thread start");
        }
        long maxIdle = objectPoolConfig.getMaxIdle();
        long maxAge = objectPoolConfig.getMaxAge();
        boolean testWhileIdle = objectPoolConfig.isTestWhileIdle();
        if (logger != null) {
            logger.trace("Closing idle objects more than maxIdle " + getPoolState());
        }
        int numIdleObjectsClosed = 0;
        // Each pass over all keys takes at most one value per key until the idle count falls to
        // maxIdle. A key whose permit is not free at once is skipped in that pass.
        while (idleObjects.get() > maxIdle) {
            for (Map.Entry<K, Queue<V>> entry : objectMap.entrySet()) {
                K key = entry.getKey();
                Queue<V> queue = entry.getValue();
                // There are now two authorized uses of the objects queue:
                //   1. Removing an object from the queue
                //   2. Adding an object to the queue
                if (objectLock.tryAcquire(key)) {
                    V object;
                    if ((object = queue.poll()) == null) {
                        if (logger != null) {
                            logger.trace("No idle objects found to close for maxIdle");
                        }
                        objectLock.release(key);
                        continue;
                    }
                    if (logger != null) {
                        logger.trace("Closing idle " + object + getPoolState());
                    }
                    closeObject(key, object, true, true);
                    numIdleObjectsClosed++;
                    // Stops early within a pass once the target is met.
                    if (idleObjects.get() <= maxIdle) {
                        break;
                    }
                }
            }
        }
        if (logger != null) {
            logger.debug("Closed " + numIdleObjectsClosed + " idle objects due to maxIdle " + getPoolState());
        }
        int numOldObjects = 0;
        int numBrokenObjects = 0;
        if (logger != null) {
            logger.debug("Testing objects for maxAge and validity " + getPoolState());
        }
        // This pass runs only if a max age or idle testing is configured.
        if (maxAge > 0 || testWhileIdle) {
            // Records the values already tested, so requeued ones are not tested again in this
            // run.
            Collection<V> visited = new HashSet<V>();
            for (Map.Entry<K, Queue<V>> entry : objectMap.entrySet()) {
                K key = entry.getKey();
                Queue<V> queue = entry.getValue();
                // There are now two authorized uses of the objects queue:
                //   1. Removing an object from the queue
                //   2. Adding an object to the queue
                while (objectLock.tryAcquire(key)) {
                    V object;
                    if ((object = queue.poll()) == null) {
                        if (logger != null) {
                            logger.trace("No idle objects found to test");
                        }
                        objectLock.release(key);
                        break;
                    }
                    // For example, with queue [a, b], a and b are polled, tested and offered back;
                    // then a comes up again, is found in visited, and processing of this key ends.
                    if (!visited.add(object)) {
                        // We've tested each object in this queue at least once; put this one
                        // back and move on to the next queue
                        queue.offer(object);
                        objectLock.release(key);
                        break;
                    }
                    ObjectState state = stateMap.get(object);
                    if (state == null) {
                        if (logger != null) {
                            logger.warn("Found null state for " + object);
                        }
                        // The object is not re-queued, and its permit is given back.
                        objectLock.release(key);
                        continue;
                    }
                    // For example, with maxAge 60000, creation at 1000 and now at 62000, 62000 >
                    // 61000, so the value is closed, which releases its permit and lowers the idle
                    // count.
                    if (maxAge > 0 && System.currentTimeMillis() > state.getCreateTime() + maxAge) {
                        ++numOldObjects;
                        if (logger != null) {
                            logger.trace("Closing old " + object);
                        }
                        closeObject(key, object, state.getInfo(), true, true);
                    } else if (testWhileIdle && !validateObject(key, object)) {
                        ++numBrokenObjects;
                        if (logger != null) {
                            logger.trace("Closing broken " + object);
                        }
                        closeObject(key, object, state.getInfo(), true, true);
                    } else {
                        // A healthy value goes back to the tail of the queue and the permit is
                        // given back.
                        queue.offer(object);
                        objectLock.release(key);
                    }
                }
            }
        }
        if (logger != null) {
            logger.trace("Closed " + numOldObjects + " old objects and " + numBrokenObjects + " broken objects " + getPoolState());
        }
        // The refill runs after both trimming steps, so values it creates are not examined by them
        // in this run.
        fillPool();
        // delete empty queues from objectMap to avoid memory leak
        synchronized (this) {
            // Holding the pool monitor keeps synchronizedOffer out while queues are dropped, so a
            // concurrent return cannot add to a queue removed here; a later getObjects recreates
            // the queue for that key.
            Iterator<Map.Entry<K, Queue<V>>> it = objectMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<K, Queue<V>> entry = it.next();
                Queue<V> queue = entry.getValue();
                if (queue.isEmpty()) {
                    if (logger != null) {
                        logger.debug("Removing empty queue for key " + entry);
                    }
                    it.remove();
                }
            }
        }
        if (logger != null) {
            logger.trace("Eviction thread end");
        }
    }

    /**
     * Per-value record kept in stateMap from creation until close: the creation time for maxAge,
     * the last validation time (0 at first) for validationInterval, and the info last passed in.
     */
    class ObjectState {
        private long createTime = System.currentTimeMillis();
        private long validateTime;
        private I info;

        public long getCreateTime() {
            return createTime;
        }

        public long getValidateTime() {
            return validateTime;
        }

        public void setValidateTime(long validateTime) {
            this.validateTime = validateTime;
        }

        public I getInfo() {
            return info;
        }

        public void setInfo(I info) {
            this.info = info;
        }
    }

    /**
     * Runs on the timer thread. Exceptions are logged rather than thrown, because an exception
     * escaping run would cancel the Timer and stop all later eviction runs.
     */
    class EvictionTask extends TimerTask {
        @Override
        public void run() {
            try {
                evictObjects();
            } catch (Exception exception) {
                Logger logger = getLogger();
                if (logger != null) {
                    logger.warn(String.format("Eviction from %s pool failure", getName()), exception);
                }
            }
        }
    }

    /**
     * Permit scheme for active values. acquire may wait, tryAcquire does not, and each successful
     * acquire must be matched by exactly one release for the same key.
     */
    interface ObjectLock<K> {

        public void acquire(K objectKey) throws Exception;

        public boolean tryAcquire(K objectKey);

        public void release(K objectKey);

        public long getAvailablePermits();
    }
    
    /**
     * Used when no limit is configured. Every request succeeds at once and release does nothing,
     * so the pool grows without bound; -1 reports that there is no permit count.
     */
    class GrowObjectLock implements ObjectLock<K> {
        
        @Override
        public void acquire(K objectKey) throws Exception {
            // Do nothing
        }
        @Override
        public boolean tryAcquire(K objectKey) {
            return true;
        }
        @Override
        public void release(K objectKey) {
            // Do nothing
        }
        @Override
        public long getAvailablePermits() {
            return -1;
        }
    }
    
    /**
     * Holds an optional global semaphore and per-group semaphores created on first use. A permit
     * means one permit from each semaphore that is configured.
     */
    class BlockObjectLock implements ObjectLock<K> {

        private final int maxActivePerGroup;
        private final Semaphore activeObjects;
        private final ConcurrentHashMap<ObjectKey, Semaphore> activeObjectsPerGroupMap = 
        		new ConcurrentHashMap<ObjectKey, Semaphore>();

        public BlockObjectLock(int maxActive, int maxActivePerGroup) {
            // Zero or a negative maxActive disables the global limit.
            activeObjects = (maxActive > 0) ? new Semaphore(maxActive) : null;
            this.maxActivePerGroup = maxActivePerGroup;
        }

        /**
         * Passes maxWait -1 so neither semaphore is waited on; eviction uses this so it never
         * stalls behind waiting borrowers.
         */
        @Override
        public boolean tryAcquire(K objectKey) {
            // Never block waiting for permits
            Semaphore activeObjects = getActiveObjects();
            Semaphore activeObjectsPerGroup = getActiveObjectsPerGroup(objectKey.getGroupKey());
            while(true) {
                try {
                    return tryAcquire(activeObjects, activeObjectsPerGroup, -1);
                } catch (InterruptedException e) {
                    continue;
                }
            }        	
        }

        /**
         * The helper returns false only on the non-blocking path, since waits that time out throw
         * from inside it.
         */
        @Override
        public void acquire(K objectKey) throws InterruptedException {
            Semaphore activeObjects = getActiveObjects();
            Semaphore activeObjectsPerGroup = getActiveObjectsPerGroup(objectKey.getGroupKey());
            while(true) {
                try {
                    // Errors, including timeouts and an interruption of the waiting borrower,
                    // propagate to the borrower; with maxWait < 0 a permit that is not free at once
                    // fails the borrow.
                    if (!tryAcquire(activeObjects, activeObjectsPerGroup, objectPoolConfig.getMaxWait())) {
                        throw new ObjectPoolException("No permit free in " + name + " pool");
                    }
                    return;
                } catch (InterruptedException e) {
                    throw e;
                }
            }
        }

        /**
         * Takes the per-group permit first, then the global one. maxWait below 0 tries once, 0
         * waits without limit, and a positive value waits up to that many milliseconds for each
         * semaphore, so maxWait 500 can wait about 1000 ms in total. Any failure after the group
         * permit is taken gives it back, so the result is both configured permits or none.
         */
        protected boolean tryAcquire(Semaphore activeObjects, Semaphore activeObjectsPerGroup, long maxWait) throws InterruptedException {
        	boolean activeObjectsPerGroupAcquired = false;
            boolean activeObjectsAcquired = false;
            if (activeObjectsPerGroup != null) {
            	if (maxWait < 0) {
	                activeObjectsPerGroupAcquired = activeObjectsPerGroup.tryAcquire();
            	} else if (maxWait == 0) {
            		// NB. wait indefinitely
                    activeObjectsPerGroup.acquire();
                    activeObjectsPerGroupAcquired = true;
            	} else {
                    activeObjectsPerGroupAcquired = activeObjectsPerGroup.tryAcquire(Math.max(1, maxWait), TimeUnit.MILLISECONDS);
                    if (!activeObjectsPerGroupAcquired) {
                    	if (logger != null) {
                    		logger.debug("Timed out waiting for per group permit in " + name + " pool. maxWait = " + maxWait + " " + getPoolState());
                    	}
                    	throw new ObjectPoolException("Timeout in " + name + " pool while waiting for an object to be returned to a group in the pool");
                    }
            	}
            }
            if (activeObjects != null) {
            	try {
	            	if (maxWait < 0) {
	            		activeObjectsAcquired = activeObjects.tryAcquire();
	            	} else if (maxWait == 0) {
	            		// NB. wait indefinitely
	                    activeObjects.acquire();
	                    activeObjectsAcquired = true;
	            	} else {
	                    activeObjectsAcquired = activeObjects.tryAcquire(Math.max(1, maxWait), TimeUnit.MILLISECONDS);
	                    if (!activeObjectsAcquired) {
	                    	if (logger != null) {
	                    		logger.debug("Timed out waiting for global permit in " + name + " pool. maxWait = " + maxWait + " " + getPoolState());
	                    	}
	                    	// NB. the per group permit acquired above is released by the catch below
	                    	throw new ObjectPoolException("Timeout in " + name + " pool while waiting for an object to be returned to global pool");
	                    }
	            	}
            	} catch (Exception e) {
            		if (activeObjectsPerGroupAcquired) {
            			// NB. we acquired the per group permit but not the global one
            			activeObjectsPerGroup.release();
            		}
            		throw e;
            	}
            }
            // A semaphore that is not configured counts as acquired.
            boolean acquired = (activeObjectsPerGroup == null || activeObjectsPerGroupAcquired) && 
        		(activeObjects == null || activeObjectsAcquired);
            if (!acquired) {
                // Give back whichever permit was taken so it is not leaked
                if (activeObjectsPerGroupAcquired) {
                    activeObjectsPerGroup.release();
                }
                if (activeObjectsAcquired) {
                    activeObjects.release();
                }
            }
            return acquired;
        }

        /**
         * Releases the same semaphores that acquire took, looked up again from the key's group.
         */
        @Override
        public void release(K objectKey) {
        	release(getActiveObjects(), getActiveObjectsPerGroup(objectKey.getGroupKey()));
        }
        
        @Override
        public long getAvailablePermits() {
        	if (activeObjects != null) {
        		return activeObjects.availablePermits();
        	}
        	return -1;
        }
        
        /**
         * Releases the group permit first, then the global one; a null semaphore is skipped.
         */
        protected void release(Semaphore activeObjects, Semaphore activeObjectsPerGroup) {
            if (activeObjectsPerGroup != null) {
                activeObjectsPerGroup.release();
            }
            if (activeObjects != null) {
                activeObjects.release();
            }
        }

        private Semaphore getActiveObjects() {
            return activeObjects;
        }

        /**
         * Returns null when the key has no group or the per-group limit is off. Otherwise it
         * returns the group's semaphore, created on first use with maxActivePerGroup permits. A
         * thread that loses the putIfAbsent race drops its new semaphore and uses the stored one,
         * so all keys of a group share one count.
         */
        private Semaphore getActiveObjectsPerGroup(ObjectKey groupKey) {
            Semaphore result = null;
            if (groupKey != null && maxActivePerGroup > 0) {
                result = new Semaphore(maxActivePerGroup);
                Semaphore semaphore = activeObjectsPerGroupMap.putIfAbsent(groupKey, result);
                if (semaphore != null) {
                    result = activeObjectsPerGroupMap.get(groupKey);
                }
            }
            return result;
        }
    }
}
