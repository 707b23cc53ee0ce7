/*
 * Receives template creation, update with the old template, and deletion by name.
 */
package com.bridarix.descriptions;

public interface TemplateListener {

    void templateCreated(Template template);

    void templateUpdated(Template existingOldTemplate);

    void templateDeleted(String templateName);
}
