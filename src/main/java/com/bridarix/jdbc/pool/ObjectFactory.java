/*
 * Lifecycle callbacks the pool calls on its values; a false from validateObject or passivateObject
 * leads the pool to close the value.
 */
package com.bridarix.jdbc.pool;

public interface ObjectFactory<K extends ObjectKey, V, I> {

    V createObject(K objectKey, I info) throws Exception;

    boolean validateObject(K objectKey, V object, I info);

    void activateObject(K objectKey, V object, I info) throws Exception;

    boolean passivateObject(K objectKey, V object, I info);

    void closeObject(K objectKey, V object, I info);

}
