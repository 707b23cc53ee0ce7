package com.bridarix.impl;

/**
 * Interface holding common constants.
 * 
 */
public interface Constants {
    String NUO_SYSDB_NAME = "bridarix_system";

    // region property
    String REGION_PROP = "region";
    // default region name
    String DEFAULT_REGION = "DEFAULT_REGION";
    
    String OPTION_PREFIX = "--";
    
    // built-in database templates
    String SINGLE_HOST_TEMPLATE = "Single Host";
    String MINIMALLY_REDUNDANT_TEMPLATE = "Minimally Redundant";
    String MULTI_HOST_TEMPLATE = "Multi Host";
    String GEO_DISTRIBUTED_TEMPLATE = "Geo-distributed";
    /**
     * Unmanaged descriptions and templates carry this name in place of one of the built-in
     * templates above.
     */
    String UNMANAGED_TEMPLATE = "UnmanagedTemplate";
    
    // special (out of valid range) version number representing an unknown template version 
    int UNKNOWN_TEMPLATE_VERSION = -1;
    
    /**
     * Config key used to enable/disable enforcement. 
     */
    String ENABLE_ENFORCER_CONFIG_KEY = "bridarix_enforcer";
    
    /**
     * A format string that expects the database name as its single argument.
     */
    String DESCRIPTION_NOT_FOUND_MSG = "Database %s does not exist.";
    
    /**
     * Captures the text inside "${...}" as group 1, stopping at the first closing brace, so
     * "${HOST}" yields "HOST" and nested braces are not supported.
     */
    String TEMPLATE_VAR_PATTERN = "\\$\\{([^\\}]*)\\}";

    String ENGINE_DEFAULT_JOURNAL_DIRNAME = "journal";

    boolean TLS_ENABLED = false;
}
