package com.bridarix.impl;

/**
 * Interface used only to hold shared string constants.
 */
public interface Constants {

    public static final String NUO_SYSDB_NAME = "bridarix_system";

    public static final String REGION_PROP = "region";

    public static final String DEFAULT_REGION = "DEFAULT_REGION";

    public static final String OPTION_PREFIX = "--";

    public static final String UNMANAGED_TEMPLATE = "UnmanagedTemplate";

}
