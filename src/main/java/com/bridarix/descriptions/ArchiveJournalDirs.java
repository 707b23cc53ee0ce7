/*
 * Exposes an archive's directories, region and requirements name.
 */
package com.bridarix.descriptions;

public interface ArchiveJournalDirs {
    String getArchiveDir();

    String getJournalDir();

	String getRegion();

	String getRequirementsName();
}
