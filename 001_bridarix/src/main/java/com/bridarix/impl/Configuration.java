package com.bridarix.impl;

/**
 * Defines the server configuration parameters used/modified by the server.
 */
public interface Configuration {
	/**
	 * Server version string. Interface fields are implicitly public, static and final.
	 */
	String SERVER_VERSION = "1.0.1-125";
}
