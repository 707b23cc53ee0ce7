/*
 * Accessors for a named description and the template name it refers to: plain, per-group and
 * per-tag option maps, variables that can be rewritten through a Mapper, its archives, a two-state
 * Status beside a five-state LiveStatus, unmet messages, backoff stats and Tag encodings.
 */
package com.bridarix.descriptions;

import com.bridarix.xml.Tag;

import java.util.List;
import java.util.Map;

public interface Description {

    enum Status {STOPPED, STARTED}

    enum LiveStatus {STOPPED, STARTED, ERROR, MET, UNMET}

    String getName();

    String getTemplateName();

    Map<String, String> getOptions();

    Map<String, Map<String, String>> getGroupOptions();

    Map<String, Map<String, String>> getTagConstraints();

    Map<String, String> getVariables();

    Map<String, String> getVariables(Mapper<String, String> mapper);

    DescriptionArchives getArchives();

    Status getStatus();

    String getDatabaseUuid();

    LiveStatus getLiveStatus();

    Map<String, List<String>> getUnmetMessages();

    List<DescriptionBackoffStats> getBackoffStatus();

    Tag encodeBase();

    Tag encodeBase(Tag state);

    Tag getLastEnforcerFailedAlarm();
}
