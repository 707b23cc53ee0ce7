package com.bridarix.agent.util.process;

import java.io.InputStream;

/**
 * A wrapper for a forked Process. Some methods are here for testing.
 */
public interface IProcess {

    InputStream getInputStream();

    InputStream getErrorStream();

    int exitValue();

    void destroy();

    int waitFor() throws InterruptedException;

    /**
     * Test-only accessors; production code is not expected to call them.
     */
    int testOnlyGetPid();

    String testOnlyGetCmd();

}
