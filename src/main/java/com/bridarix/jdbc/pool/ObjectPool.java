/*
 * Contract for a keyed pool that lends values of type V per key K with extra info I, reports
 * active and idle counts, and is configured through a factory, config, logger and fill callback.
 */
package com.bridarix.jdbc.pool;

import com.bridarix.jdbc.logger.Logger;

public interface ObjectPool<K extends ObjectKey, V, I> {

    long getActiveObjects();

    long getIdleObjects();

    String getPoolState();

    void addObject(K objectKey, I info) throws Exception;

    V borrowObject(K objectKey, I info) throws Exception;

    void returnObject(K objectKey, V object, I info) throws Exception;

    void removeObject(K objectKey, V object) throws Exception;

    void close() throws Exception;

    String getName();

    void setName(String name);
    
    Logger getLogger();

    void setLogger(Logger logger);

    /**
     * The pool runs this repeatedly during eviction until the active and idle values reach
     * minIdle; an exception ends that fill.
     */
    interface FillCallbackRunnable {
        void run() throws Exception;
    }
    
    void setFillCallback(FillCallbackRunnable callback);
    
    ObjectFactory<K, V, I> getObjectFactory();

    void setObjectFactory(ObjectFactory<K, V, I> objectFactory);

    ObjectPoolConfig getObjectPoolConfig();

    void setObjectPoolConfig(ObjectPoolConfig objectPoolConfig);
    
    void initializeActiveCounter();
}
