/*
 * Holds an immutable database description and converts it to and from XML Tag trees.
 * DescriptionTagDecoder reads a Database tag in one of two forms. The config form leaves live
 * status, unmet messages and backoff stats null, and the message form fills every field.
 * DescriptionBuilder assembles a description from separate values or copies an existing one, then
 * builds it or encodes it. Every encoding goes through the private encodeBase, which writes the
 * persisted fields. encodeMessage then appends live status, requirements, backoff and error tags
 * that the caller supplies. The constructor stores maps as unmodifiable views, so readers cannot
 * change a built description through its getters.
 */
package com.bridarix.impl.descriptions;

import com.bridarix.descriptions.Description;
import com.bridarix.descriptions.DescriptionArchives;
import com.bridarix.descriptions.DescriptionBackoffStats;
import com.bridarix.descriptions.Mapper;
import com.bridarix.impl.Constants;
import com.bridarix.impl.stats.Alarm;
import com.bridarix.impl.util.ArchiveUtil;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of a database description. 
 */
public class DescriptionImpl implements Description {

    /**
     * Element and attribute names shared by the decoder and the encoder. Changing one changes both
     * sides, so tags written under the old name would no longer be read.
     */
    public static final String DESCRIPTION_TAG_NAME = "Database";
    public static final String DATABASE_NAME_ATTR_NAME = "DatabaseName";
    public static final String TEMPLATE_TAG_NAME = "Template";
    public static final String OPTION_LIST_TAG_NAME = "Options";
    public static final String OPTION_TAG_NAME = "Option";
    public static final String PROCESS_GROUP_TAG_NAME = "ProcessGroup";
    public static final String PROCESS_GROUP_NAME_ATTR_NAME = "Name";
    public static final String GROUP_OPTION_LIST_TAG_NAME = "GroupOptions";
    public static final String GROUP_OPTION_TAG_NAME = "GroupOption";
    public static final String TAG_CONSTRAINT_LIST_TAG_NAME = "TagConstraints";
    public static final String TAG_CONSTRAINT_TAG_NAME = "TagConstraint";
    public static final String VARIABLE_LIST_TAG_NAME = "Variables";
    public static final String VARIABLE_TAG_NAME = "Variable";
    public static final String KEY_ATTR_NAME = "Key";
    public static final String STATUS_TAG_NAME = "Status";
    public static final String LIVE_STATUS_TAG_NAME = "LiveStatus";
    public static final String DATABASE_UUID_TAG_NAME = "DatabaseUUID";
    public static final String DB_REQ_STATUS_TAG_NAME = "DatabaseRequirementsStatus";
    public static final String REGION_ATTR_NAME = "Region";
    /**
     * Variable key whose value is passed through the id mapper by getVariables(Mapper); all other
     * variables are written unchanged.
     */
    public static final String HOST_KEY = "HOST";
    
    private final String name;
    private final String templateName;
    private final Map<String, String> options;
    /**
     * Keyed first by process group name, then by entry key; tagConstraints has the same shape.
     */
    private final Map<String, Map<String, String>> groupOptions;
    private final Map<String, Map<String, String>> tagConstraints;
    private final Map<String, String> variables;
    private final DescriptionArchives archives;
    private final Status status;
    private final String databaseUuid;
    /**
     * backoffStats, liveStatus and unmetMessages are null in descriptions decoded with
     * decodeConfig, and backoffStats is also null in every builder-made description.
     */
    private final List<DescriptionBackoffStats> backoffStats;
    private final Alarm lastError;
    private final LiveStatus liveStatus;
    private final Map<String, List<String>> unmetMessages;

    /**
     * Marks a database as unmanaged by giving it the unmanaged template and STARTED status. Unmet
     * messages are set to an empty map rather than null; the other maps come from the builder's
     * empty defaults.
     */
    public static Description getUnmanagedDescription(String dbName) {
        return new DescriptionBuilder()
                .withName(dbName)
                .withTemplateName(Constants.UNMANAGED_TEMPLATE)
                .withStatus(Status.STARTED)
                .withLiveStatus(LiveStatus.STARTED)
                .withUnmetMessages(new HashMap<String, List<String>>())
                .build();
    }

    /**
     * Reads the persisted form, so live status, unmet messages and backoff stats stay null even if
     * the tag contains them.
     */
    public static Description decodeConfig(Tag descriptionTag) throws XmlException {
        return new DescriptionTagDecoder(descriptionTag).decodeConfig();
    }

    /**
     * Reads every field, including the live and runtime sections that decodeConfig ignores.
     */
    public static Description decodeMessage(Tag descriptionTag) throws XmlException {
        return new DescriptionTagDecoder(descriptionTag).decodeMessage();
    }

    /**
     * Each getter reads its part of the wrapped tag each time it is called; nothing is cached, so
     * getters can also be used alone without building a whole description.
     */
    public static class DescriptionTagDecoder {


        private Tag descriptionTag;


        public DescriptionTagDecoder(Tag descriptionTag) {
            this(descriptionTag, false);
        }

        /**
         * With checkName true the tag must be named Database. The one-argument constructor skips
         * that check, so a tag of any name is decoded.
         */
        public DescriptionTagDecoder(Tag descriptionTag, boolean checkName) {
            Preconditions.checkArgument(!checkName || descriptionTag.isNamed(DESCRIPTION_TAG_NAME), "Invalid description tag: " + descriptionTag);
            this.descriptionTag = descriptionTag;
        }

        /**
         * Arguments follow the private constructor's order; the three nulls fill liveStatus,
         * unmetMessages and backoffStats.
         */
        public Description decodeConfig() throws XmlException {
            return new DescriptionImpl(
                    getName(),
                    getTemplateName(),
                    getOptions(),
                    getGroupOptions(),
                    getTagConstraints(),
                    getVariables(),
                    getArchives(),
                    getStatus(),
                    getDatabaseUuid(),
                    null,
                    null,
                    null,
                    getLastEnforcerFailedAlarm());
        }

        public Description decodeMessage() throws XmlException {
            return new DescriptionImpl(
                    getName(),
                    getTemplateName(),
                    getOptions(),
                    getGroupOptions(),
                    getTagConstraints(),
                    getVariables(),
                    getArchives(),
                    getStatus(),
                    getDatabaseUuid(),
                    getLiveStatus(),
                    getUnmetMessages(),
                    getBackoffStatus(),
                    getLastEnforcerFailedAlarm());
        }

        public String getName() throws XmlException {
            return descriptionTag.getAttribute(DATABASE_NAME_ATTR_NAME);
        }

        /**
         * Template is read with getChild and its result is not null-checked, unlike the optional
         * sections read with findChild.
         */
        public String getTemplateName() throws XmlException {
            Tag templateTag = descriptionTag.getChild(TEMPLATE_TAG_NAME);
            return templateTag.getText();
        }

        /**
         * A missing Options section yields an empty map, not null, through getMap.
         */
        public Map<String, String> getOptions() throws XmlException {
            return getMap(descriptionTag.findChild(OPTION_LIST_TAG_NAME), OPTION_TAG_NAME);
        }

        /**
         * A missing section yields an empty map; groups that contain no usable entries are left
         * out by getGroupedMap.
         */
        public Map<String, Map<String, String>> getGroupOptions() throws XmlException {
            return getGroupedMap(descriptionTag.findChild(GROUP_OPTION_LIST_TAG_NAME), GROUP_OPTION_TAG_NAME);
        }

        public Map<String, Map<String, String>> getTagConstraints() throws XmlException {
            return getGroupedMap(descriptionTag.findChild(TAG_CONSTRAINT_LIST_TAG_NAME), TAG_CONSTRAINT_TAG_NAME);
        }

        public Map<String, String> getVariables() throws XmlException {
            return getMap(descriptionTag.findChild(VARIABLE_LIST_TAG_NAME), VARIABLE_TAG_NAME);
        }

        public DescriptionArchives getArchives() {
            return ArchiveUtil.getArchives(descriptionTag);
        }

        /**
         * Accepts either a Status name or a LiveStatus name. If Status.valueOf rejects the text,
         * it is parsed as a LiveStatus: STOPPED maps to Status.STOPPED and any other live state
         * maps to STARTED. Text that names neither throws IllegalArgumentException from the second
         * valueOf. With no Status child it returns null.
         */
        public Status getStatus() {
            Tag statusTag = descriptionTag.findChild(STATUS_TAG_NAME);
            if (statusTag != null) {
                try {
                    return Status.valueOf(statusTag.getText());
                } catch (IllegalArgumentException e) {
                    LiveStatus liveStatus = LiveStatus.valueOf(statusTag.getText());
                    if (liveStatus == LiveStatus.STOPPED) {
                        return Status.STOPPED;
                    } else {
                        return Status.STARTED;
                    }
                }
            } else {
                return null;
            }
        }

        /**
         * If no LiveStatus child exists, the fallback Status text must be a valid LiveStatus name;
         * otherwise valueOf throws IllegalArgumentException.
         */
        public LiveStatus getLiveStatus() {
            // look for new field first
            Tag liveStatusTag = descriptionTag.findChild(LIVE_STATUS_TAG_NAME);
            if (liveStatusTag != null) {
                return LiveStatus.valueOf(liveStatusTag.getText());
            }
            
            // get the value from the deprecated location
            Tag statusTag = descriptionTag.findChild(STATUS_TAG_NAME);
            if (statusTag != null) {
                return LiveStatus.valueOf(statusTag.getText());
            } else {
                return null;
            }
        }
        
        public String getDatabaseUuid() {
            Tag uuidTag = descriptionTag.findChild(DATABASE_UUID_TAG_NAME);
            if (uuidTag != null) {
                return uuidTag.getText();
            } else {
                return null;
            }
        }
        
        /**
         * Returns null when the section is absent, and an empty map when it is present but has no
         * children. Each child is read as a region whose Region attribute is the key; the text of
         * each of its children becomes one message. Child tag names are not checked. A repeated
         * region name replaces the earlier list.
         */
        public Map<String, List<String>> getUnmetMessages() throws XmlException {
            Map<String, List<String>> regionMessages = new HashMap<String, List<String>>();
            Tag reqStatusTag = descriptionTag.findChild(DB_REQ_STATUS_TAG_NAME);
            if (reqStatusTag == null)
                return null;
            
            for (Tag regionMessagesTag : reqStatusTag) {
                String regionName = regionMessagesTag.getAttribute(REGION_ATTR_NAME);
                List<String> messages = new ArrayList<String>();
                regionMessages.put(regionName, messages);
                for (Tag processStatusTag : regionMessagesTag) {
                    messages.add(processStatusTag.getText());
                }
            }
            
            return regionMessages;
        }
        
        /**
         * Null when there is no Backoff child, so an absent section can be told apart from an
         * empty one, which gives an empty list. Each child of Backoff becomes one stats entry, in
         * document order.
         */
        public List<DescriptionBackoffStats> getBackoffStatus() throws XmlException {
            Tag backoffTag = descriptionTag.findChild("Backoff");
            if (backoffTag == null) {
                return null;
            }
            List<DescriptionBackoffStats> statsMessages = new ArrayList<>();
            for (Tag statsTag : backoffTag) {
                statsMessages.add(new DescriptionBackoffStats(statsTag));
            }
            return statsMessages;
        }

        /**
         * The alarm sits two levels down, under Errors then LastEnforcerFailedAlarm; a missing
         * element at either level gives null.
         */
        public Alarm getLastEnforcerFailedAlarm() throws XmlException {
            Tag errorsTag = descriptionTag.findChild("Errors");
            if (errorsTag != null) {
                Tag alarmTag = errorsTag.findChild("LastEnforcerFailedAlarm");
                if (alarmTag != null) {
                    return new Alarm(alarmTag);
                }
            }
            return null;
        }

        /**
         * A null mapTag gives an empty map. Every child must carry entryTagName, or checkArgument
         * rejects it. Entries whose text is null are skipped. A repeated Key keeps the last value:
         * two Option entries with Key x and texts 1 then 2 give {x=2}.
         */
        private static Map<String, String> getMap(Tag mapTag, String entryTagName) throws XmlException {
            Map<String, String> map = new HashMap<String, String>();
            if (mapTag != null) {
                for (Tag entry : mapTag) {
                    Preconditions.checkArgument(entry.isNamed(entryTagName), "Expected tag %s but found %s", entryTagName, entry.getName());
                    String key = entry.getAttribute(KEY_ATTR_NAME);
                    String value = entry.getText();
                    if (value != null) {
                        map.put(key, value);
                    }
                }
            }
            return map;
        }

        /**
         * Every child must be a ProcessGroup. Its entries are read with getMap. A group with no
         * non-null entries is dropped entirely, and a repeated group Name replaces the earlier
         * group. Inner maps are stored as unmodifiable views.
         */
        private static Map<String, Map<String, String>> getGroupedMap(Tag groupedMapTag, String entryTagName) throws XmlException {
            Map<String, Map<String, String>> groupedMap = new HashMap<String, Map<String, String>>();
            if (groupedMapTag != null) {
                for (Tag groupTag : groupedMapTag) {
                    Preconditions.checkArgument(groupTag.isNamed(PROCESS_GROUP_TAG_NAME), "Expected %s but found %s", PROCESS_GROUP_TAG_NAME, groupTag.getName());
                    String groupName = groupTag.getAttribute(PROCESS_GROUP_NAME_ATTR_NAME);
                    Map<String, String> map = getMap(groupTag, entryTagName);
                    if (!map.isEmpty()) {
                        groupedMap.put(groupName, Collections.unmodifiableMap(map));
                    }
                }
            }
            return groupedMap;
        }
    }


    /**
     * The defaults give empty maps and empty archives, so build() works without setting them. The
     * constructor would reject null for the four maps, so they must not be set to null. Setters
     * store the reference they are given, and build wraps it in a view, so later changes to a
     * passed map show through the built description.
     */
    public static class DescriptionBuilder {

        private String name       = null;
        private String templateName = null;
        private Map<String, String> options          = new HashMap<String, String>();
        private Map<String, Map<String, String>> groupOptions  = new HashMap<String, Map<String, String>>();
        private Map<String, Map<String, String>> tagConstraints = new HashMap<String, Map<String, String>>();
        private Map<String, String> variables = new HashMap<String, String>();
        private DescriptionArchives archives = new DescriptionArchives();
        private Status status = null;
        private String databaseUuid = null;
        private LiveStatus liveStatus = null;
        private Map<String, List<String>> unmetMessages = null;
        private Alarm lastError = null;

        public DescriptionBuilder() {
            // empty builder
        }

        /**
         * Copies every Description field except backoff stats, which build() always sets to null.
         * A null unmet-messages map stays null.
         */
        public DescriptionBuilder(Description description) {
            // initialize from an existing Description object
            withName(description.getName());
            withTemplateName(description.getTemplateName());
            withOptions(description.getOptions());
            withGroupOptions(description.getGroupOptions());
            withTagConstraints(description.getTagConstraints());
            withVariables(description.getVariables());
            withArchives(description.getArchives());
            withStatus(description.getStatus());
            withDatabaseUuid(description.getDatabaseUuid());
            withLiveStatus(description.getLiveStatus());
            withUnmetMessages(description.getUnmetMessages());
            // The source returns its alarm as a Tag, which withLastError turns back into an Alarm.
            withLastError(description.getLastEnforcerFailedAlarm());
        }

        public DescriptionBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public DescriptionBuilder withTemplateName(String templateName) {
            this.templateName = templateName;
            return this;
        }

        public DescriptionBuilder withOptions(Map<String, String> options) {
            this.options = options;
            return this;
        }

        public DescriptionBuilder withGroupOptions(Map<String, Map<String, String>> groupOptions) {
            this.groupOptions = groupOptions;
            return this;
        }

        public DescriptionBuilder withTagConstraints(Map<String, Map<String, String>> tagConstraints) {
            this.tagConstraints = tagConstraints;
            return this;
        }

        public DescriptionBuilder withVariables(Map<String, String> variables) {
            this.variables = variables;
            return this;
        }

        public DescriptionBuilder withArchives(DescriptionArchives archives) {
            this.archives = archives;
            return this;
        }

        public DescriptionBuilder withStatus(Status status) {
            this.status = status;
            return this;
        }

        public DescriptionBuilder withDatabaseUuid(String databaseUuid) {
            this.databaseUuid = databaseUuid;
            return this;
        }

        public DescriptionBuilder withLiveStatus(LiveStatus liveStatus) {
            this.liveStatus = liveStatus;
            return this;
        }

        public DescriptionBuilder withUnmetMessages(Map<String, List<String>> unmetMessages) {
            this.unmetMessages = unmetMessages;
            return this;
        }

        /**
         * Unlike the other setters it returns nothing, so it is called as a separate statement. A
         * null tag leaves any earlier alarm in place. An XmlException while parsing the alarm is
         * rethrown unchecked as IllegalStateException.
         */
        public void withLastError(Tag lastError) {
            if (lastError != null) {
                try {
                    this.lastError = new Alarm(lastError);
                } catch (XmlException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /**
         * backoffStats is always passed as null here, so only the decoder's message form carries
         * backoff stats.
         */
        public DescriptionImpl build() {
            return new DescriptionImpl(name, templateName, options, groupOptions, tagConstraints, variables, archives, status, databaseUuid, liveStatus, unmetMessages, null, lastError);
        }

        /**
         * Uses the identity id mapper through encodeBase(), so the HOST variable is written
         * unchanged.
         */
        public Tag encodeConfig() {
            return build().encodeBase();
        }

        /**
         * Writes the base fields with idMapper, then appends LiveStatus and the three given tags
         * in that order. The builder's own liveStatus, unmetMessages and lastError are not
         * encoded; the arguments are used in their place. liveStatus must not be null because
         * toString is called on it.
         */
        public Tag encodeMessage(Mapper<String, String> idMapper, LiveStatus liveStatus, Tag requirementsStatus, Tag backoffStatus, Tag errorsTag) {
            DescriptionImpl description = build();
            Tag descriptionTag = description.encodeBase(TagFactory.createTag(DESCRIPTION_TAG_NAME), idMapper);
            descriptionTag.addChild(LIVE_STATUS_TAG_NAME).setText(liveStatus.toString());
            descriptionTag.addChild(requirementsStatus);
            descriptionTag.addChild(backoffStatus);
            descriptionTag.addChild(errorsTag);
            return descriptionTag;
        }
    }

    /**
     * Collections.unmodifiableMap throws NullPointerException on null, so options, groupOptions,
     * tagConstraints and variables must be non-null. Only unmetMessages and backoffStats are
     * null-checked before wrapping.
     */
    private DescriptionImpl(
            String name, 
            String templateName, 
            Map<String, String> options,
            Map<String, Map<String, String>> groupOptions, 
            Map<String, Map<String, String>> tagConstraints, 
            Map<String, String> variables, 
            DescriptionArchives archives, 
            Status status,
            String databaseUuid,
            LiveStatus liveStatus,
            Map<String, List<String>> unmetMessages,
            List<DescriptionBackoffStats> backoffStats,
            Alarm lastError) {
        this.name = name;
        this.templateName = templateName;
        this.options = Collections.unmodifiableMap(options);
        this.groupOptions = Collections.unmodifiableMap(groupOptions);
        this.tagConstraints = Collections.unmodifiableMap(tagConstraints);
        this.variables = Collections.unmodifiableMap(variables);
        this.archives = DescriptionArchives.withUnmodifiableMap(archives);
        this.status = status;
        this.databaseUuid = databaseUuid;
        this.liveStatus = liveStatus;
        this.unmetMessages = unmetMessages != null ? Collections.unmodifiableMap(unmetMessages) : null;
        this.backoffStats = backoffStats != null ? Collections.unmodifiableList(backoffStats) : null;
        this.lastError = lastError;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTemplateName() {
        return templateName;
    }

    @Override
    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public Map<String, Map<String, String>> getGroupOptions() {
        return groupOptions;
    }

    @Override
    public Map<String, Map<String, String>> getTagConstraints() {
        return tagConstraints;
    }

    @Override
    public Map<String, String> getVariables() {
        return variables;
    }

    /**
     * Works on a copy, so the stored variables never change. Only the HOST value is passed through
     * idMapper, and the mapper is not called when HOST is absent or its value is null. For
     * example, {HOST=h1, X=y} with a mapper taking h1 to h7 gives {HOST=h7, X=y}.
     */
    @Override
    public Map<String, String> getVariables(Mapper<String, String> idMapper) {
        Map<String, String> mappedVariables = new HashMap<String, String>(variables);
        String premappedHostId = mappedVariables.remove(HOST_KEY);
        if (premappedHostId != null) {
            mappedVariables.put(HOST_KEY, idMapper.map(premappedHostId));
        }
        return mappedVariables;
    }

    @Override
    public DescriptionArchives getArchives() {
        return archives;
    }

    @Override
    public Status getStatus() {
        return status;
    }
    
    @Override
    public String getDatabaseUuid() {
        return databaseUuid;
    }
    
    @Override
    public LiveStatus getLiveStatus() {
        return liveStatus;
    }
    
    @Override
    public Map<String, List<String>> getUnmetMessages() {
        return unmetMessages;
    }

    @Override
    public List<DescriptionBackoffStats> getBackoffStatus() {
        return backoffStats;
    }
    /**
     * Converts the stored Alarm back into a new Tag on each call, or returns null when there is
     * none.
     */
    @Override
    public Tag getLastEnforcerFailedAlarm() {
        return (lastError != null)? lastError.toTag() : null;
    }

    @Override
    public String toString() {
        // lastError appears only as its signal time, or as an empty string when there is none.
        return String.format( "Description[name=%s, templateName=%s, options=%s, groupOptions=%s, tagConstraints=%s, variables=%s, archives=%s, status=%s, databaseUuid=%s, liveStatus=%s, unmetMessages=%s backoffStats=%s, lastError=%s]",
                              name, templateName, options, groupOptions, tagConstraints, variables, archives, status, databaseUuid, liveStatus, unmetMessages, backoffStats, (lastError != null)? Long.toString( lastError.getSignalTime() ) : "" );
    }

    /**
     * Writes into a fresh Database tag with the identity mapper.
     */
    @Override
    public Tag encodeBase() {
        return encodeBase(TagFactory.createTag(DESCRIPTION_TAG_NAME));
    }

    @Override
    public Tag encodeBase(Tag tag) {
        // The identity mapper returns each id as given, so no host id is rewritten.
        return encodeBase(tag, new Mapper<String, String>() {
            @Override
            public String map(String arg) {
                return arg;
            }
        });
    }

    /**
     * Options, GroupOptions, TagConstraints and Variables are always added, even when empty, and
     * the decoder reads an empty section back as an empty map. Status and DatabaseUUID are written
     * only when non-null, so a missing element reads back as null. Live status is not written
     * here; encodeMessage adds it.
     */
    private Tag encodeBase(Tag tag, Mapper<String, String> idMapper) {
        tag.addAttribute(DATABASE_NAME_ATTR_NAME, name);

        tag.addChild(TEMPLATE_TAG_NAME).setText(templateName);

        tag.addChild(getTagFromMap(options, OPTION_LIST_TAG_NAME, OPTION_TAG_NAME));

        tag.addChild(getTagFromGroupedMap(groupOptions, GROUP_OPTION_LIST_TAG_NAME, GROUP_OPTION_TAG_NAME));

        tag.addChild(getTagFromGroupedMap(tagConstraints, TAG_CONSTRAINT_LIST_TAG_NAME, TAG_CONSTRAINT_TAG_NAME));

        tag.addChild(getTagFromMap(getVariables(idMapper), VARIABLE_LIST_TAG_NAME, VARIABLE_TAG_NAME));

        tag.addChild(ArchiveUtil.getArchivesTag(archives, idMapper));

        if (status != null) {
            tag.addChild(STATUS_TAG_NAME).setText(status.toString());
        }
        if (databaseUuid != null) {
            tag.addChild(DATABASE_UUID_TAG_NAME).setText(databaseUuid);
        }
        
        return tag;
    }

    /**
     * Entries follow HashMap iteration order, so the order of children in the output is not stable
     * between maps.
     */
    private static Tag getTagFromMap(Map<String, String> map, String mapTagName, String entryTagName) {
        Tag tag = TagFactory.createTag(mapTagName);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Tag entryTag = tag.addChild(entryTagName);
            entryTag.addAttribute(KEY_ATTR_NAME, entry.getKey());
            entryTag.setText(entry.getValue());
        }
        return tag;
    }

    /**
     * Each group becomes a ProcessGroup tag named by its Name attribute, the shape getGroupedMap
     * expects. An empty inner map produces an empty ProcessGroup, which the decoder drops when it
     * reads the tag back.
     */
    private static Tag getTagFromGroupedMap(Map<String, Map<String, String>> groupedMap, String groupedMapTagName, String entryTagName) {
        Tag tag = TagFactory.createTag(groupedMapTagName);
        for (Map.Entry<String, Map<String, String>> groupEntry : groupedMap.entrySet()) {
            Tag groupTag = getTagFromMap(groupEntry.getValue(), PROCESS_GROUP_TAG_NAME, entryTagName);
            groupTag.addAttribute(PROCESS_GROUP_NAME_ATTR_NAME, groupEntry.getKey());
            tag.addChild(groupTag);
        }
        return tag;
    }
}
