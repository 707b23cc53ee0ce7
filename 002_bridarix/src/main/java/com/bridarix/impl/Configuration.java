package com.bridarix.impl;

/**
 * Information about the current server version, in the form x.y.z-vvvv.
 */
public interface Configuration {

    /**
     * Must keep the x.y.z-vvvv shape described above.
     */
    String SERVER_VERSION = "2.0.4-5";
}
