/*
 * Converts a description's archive map to and from XML. getArchives walks the children of an
 * "Archives" tag and fills a DescriptionArchives keyed by stable id and requirement group, and
 * getArchivesTag builds the same shape back with one "Archive" child per map entry. Both
 * directions use the attribute-name constants, so renaming one stops tags written before from
 * being read. Null values are never written and missing attributes are read with a null fallback,
 * so nulls survive a round trip. Only the writer passes stable ids through idMapper; the reader
 * keeps them as written.
 */
package com.bridarix.impl.util;

import com.bridarix.descriptions.ArchiveJournalDirs;
import com.bridarix.descriptions.DescriptionArchives;
import com.bridarix.descriptions.DescriptionArchives.PeerAndReqKey;
import com.bridarix.descriptions.Mapper;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.util.Map;

/**
 * Encodes the archives of a description as an "Archives" tag and decodes them back.
 */
public class ArchiveUtil {

    public static final String ARCHIVE_LIST_TAG_NAME = "Archives";
    public static final String ARCHIVE_TAG_NAME = "Archive";
    public static final String STABLE_ID_ATTR_NAME = "StableId";
    public static final String REQ_GROUP_ATTR_NAME = "ReqGroup";
    public static final String ARCHIVE_DIR_ATTR_NAME = "ArchiveDir";
    public static final String JOURNAL_DIR_ATTR_NAME = "JournalDir";
    public static final String REGION_ATTR_NAME = "Region";
    public static final String REQUIREMENTS_NAME_ATTR_NAME = "RequirementsName";

    private ArchiveUtil() {
    }

    /**
     * Reads the "Archives" child of the description tag; a missing tag gives no archives.
     */
    public static DescriptionArchives getArchives(Tag descriptionTag) {
        DescriptionArchives archives = new DescriptionArchives();
        Tag archivesTag = descriptionTag.findChild(ARCHIVE_LIST_TAG_NAME);
        if (archivesTag != null) {
            for (Tag entry : archivesTag) {
                // Any child not named "Archive" aborts the whole read with
                // IllegalArgumentException, so no partly filled result is returned.
                Preconditions.checkArgument(entry.isNamed(ARCHIVE_TAG_NAME), "Expected tag %s but found %s", ARCHIVE_TAG_NAME, entry.getName());
                // The key is the pair of stable id and requirement group, and the four directory
                // attributes become one immutable Dirs value.
                archives.put(entry.getAttribute(STABLE_ID_ATTR_NAME, null), entry.getAttribute(REQ_GROUP_ATTR_NAME, null),
                        new Dirs(entry.getAttribute(ARCHIVE_DIR_ATTR_NAME, null), entry.getAttribute(JOURNAL_DIR_ATTR_NAME, null),
                                entry.getAttribute(REGION_ATTR_NAME, null), entry.getAttribute(REQUIREMENTS_NAME_ATTR_NAME, null)));
            }
        }
        return archives;
    }

    /**
     * Writes one "Archive" tag per entry; stable ids pass through idMapper and null values are
     * left out.
     */
    public static Tag getArchivesTag(DescriptionArchives archives, Mapper<String, String> idMapper) {
        Tag tag = TagFactory.createTag(ARCHIVE_LIST_TAG_NAME);
        for (Map.Entry<PeerAndReqKey, ArchiveJournalDirs> entry : archives.entrySet()) {
            Tag entryTag = tag.addChild(ARCHIVE_TAG_NAME);
            ArchiveJournalDirs dirs = entry.getValue();
            // Only the stable id is passed through idMapper; the requirement group and the
            // directories are written unchanged.
            addAttribute(entryTag, STABLE_ID_ATTR_NAME, idMapper.map(entry.getKey().getStableId()));
            addAttribute(entryTag, REQ_GROUP_ATTR_NAME, entry.getKey().getReqGroup());
            addAttribute(entryTag, ARCHIVE_DIR_ATTR_NAME, dirs.getArchiveDir());
            addAttribute(entryTag, JOURNAL_DIR_ATTR_NAME, dirs.getJournalDir());
            addAttribute(entryTag, REGION_ATTR_NAME, dirs.getRegion());
            addAttribute(entryTag, REQUIREMENTS_NAME_ATTR_NAME, dirs.getRequirementsName());
        }
        return tag;
    }

    /**
     * Skipping nulls means an absent value leaves no attribute at all, which getArchives reads
     * back as null.
     */
    private static void addAttribute(Tag tag, String name, String value) {
        if (value != null) {
            tag.addAttribute(name, value);
        }
    }

    /**
     * The archive and journal directories of one archive.
     */
    public static class Dirs implements ArchiveJournalDirs {

        /**
         * All four fields are final, and any of them may be null.
         */
        private final String archiveDir;
        private final String journalDir;
        private final String region;
        private final String requirementsName;

        public Dirs(String archiveDir, String journalDir, String region, String requirementsName) {
            this.archiveDir = archiveDir;
            this.journalDir = journalDir;
            this.region = region;
            this.requirementsName = requirementsName;
        }

        @Override
        public String getArchiveDir() {
            return archiveDir;
        }

        @Override
        public String getJournalDir() {
            return journalDir;
        }

        @Override
        public String getRegion() {
            return region;
        }

        @Override
        public String getRequirementsName() {
            return requirementsName;
        }

        @Override
        public boolean equals(Object obj) {
            // Using instanceof lets a subclass of Dirs compare equal on these four fields.
            if (!(obj instanceof Dirs)) {
                return false;
            }
            Dirs other = (Dirs) obj;
            // StringUtils.equals treats two nulls as equal, so Dirs read from tags that lack the
            // same attributes compare equal.
            return StringUtils.equals(archiveDir, other.archiveDir) && StringUtils.equals(journalDir, other.journalDir)
                    && StringUtils.equals(region, other.region) && StringUtils.equals(requirementsName, other.requirementsName);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, so equal Dirs hash alike even when
            // fields are null.
            return java.util.Objects.hash(archiveDir, journalDir, region, requirementsName);
        }

        @Override
        public String toString() {
            return "Dirs [archiveDir=" + archiveDir + ", journalDir=" + journalDir + ", region=" + region
                    + ", requirementsName=" + requirementsName + "]";
        }
    }
}
