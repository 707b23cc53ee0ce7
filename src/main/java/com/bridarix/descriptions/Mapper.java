/*
 * Single-method function from D to R, used by Description.getVariables.
 */
package com.bridarix.descriptions;

public interface Mapper<D, R> {
    R map(D d);
}
