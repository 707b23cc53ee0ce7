/*
 * Receives description creation, updates with old and new values, and deletion by database name.
 */
package com.bridarix.descriptions;

public interface DescriptionListener {

    void descriptionCreated(Description description);

    void descriptionUpdated(Description existingOldDescription, Description newDescription);

    void descriptionDeleted(String databaseName);
}
