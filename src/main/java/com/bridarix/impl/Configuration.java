/*
 * Exposes the engine version as compile-time constants: numeric major, minor, maintenance and
 * build parts, plus a comment, an identifier and a combined string.
 */
package com.bridarix.impl;

/**
 * Interface holding main engine version information.
 */
public interface Configuration {
   
    int SERVER_VERSION_MAJOR = 6;
    int SERVER_VERSION_MINOR = 0;
    int SERVER_VERSION_MAINT = 1;
    int SERVER_VERSION_BUILD = 15;
    String SERVER_VERSION_COMMENT = "";
    String SERVER_VERSION_ID = "dfac415a84";
    String SERVER_VERSION = "6.0.1-15";
}
