/*
 * Accessors for a named, versioned template's summary, options and requirements.
 */
package com.bridarix.descriptions;

public interface Template {
    String getName();

    int getVersion();

    String getSummary();

    String getOptions();

    String getRequirements();
}
