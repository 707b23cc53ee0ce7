/*
 * Pool key whose group key selects a shared per-group permit limit.
 */
package com.bridarix.jdbc.pool;

public interface ObjectKey {
	ObjectKey getGroupKey();
}
