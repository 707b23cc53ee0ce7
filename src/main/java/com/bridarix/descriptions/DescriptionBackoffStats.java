/*
 * Holds one backoff record read from a Tag: its type, maximum and current retry counts, next retry
 * time as a long, stable id and id. Every value is read once in the constructor and afterwards
 * only exposed through getters; the public constants name the tag and the attributes involved.
 */
package com.bridarix.descriptions;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

public class DescriptionBackoffStats {

    private String type;
    private int maxRetryCount;
    private int retryCount;
    private long nextRetry;
    private String stableId;
    private String id;

    public static final String BACKOFF_TAG_NAME = "Backoff";

    public static final String BACKOFF_STATS_TAG_NAME = "Stats";

    public static final String BACKOFF_TYPE_ATTR_NAME = "Type";

    public static final String BACKOFF_MAXRETRYCOUNT_ATTR_NAME = "MaxRetryCount";

    public static final String BACKOFF_RETRYCOUNT_ATTR_NAME = "RetryCount";

    public static final String BACKOFF_NEXTENFORCERTIME_ATTR_NAME = "NextEnforcerTime";

    public static final String BACKOFF_STABLEID_ATTR_NAME = "StableId";

    public static final String BACKOFF_ID_ATTR_NAME = "Id";

    /**
     * An XmlException from the attribute reads propagates out of the constructor, so no object is
     * returned with only some fields set.
     */
    public DescriptionBackoffStats(Tag statsTag) throws XmlException {
        type = statsTag.getAttribute(BACKOFF_TYPE_ATTR_NAME);
        maxRetryCount = statsTag.getIntAttribute(BACKOFF_MAXRETRYCOUNT_ATTR_NAME);
        retryCount = statsTag.getIntAttribute(BACKOFF_RETRYCOUNT_ATTR_NAME);
        // nextRetry is taken from the NextEnforcerTime attribute, so getNextRetry returns that
        // attribute's value.
        nextRetry = statsTag.getLongAttribute(BACKOFF_NEXTENFORCERTIME_ATTR_NAME);
        stableId = statsTag.getAttribute(BACKOFF_STABLEID_ATTR_NAME);
        id = statsTag.getAttribute(BACKOFF_ID_ATTR_NAME);
    }

    public String getType() {
        return type;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getNextRetry() {
        return nextRetry;
    }

    public String getStableId() {
        return stableId;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "DescriptionBackoffStats [id=" + id + ", stableId=" + stableId +
                ", type=" + type + ", maxRetryCount=" + maxRetryCount +
                ", retryCount=" + retryCount + ", nextRetry=" + nextRetry + "]";
    }
}
