/*
 * Turns counters from a node status tag into integer percentages. update first stores each counter
 * found in the tag, then measures idle time against the tag's Milliseconds interval and every
 * other share against the stored active time. update, toString and toXML synchronize on the
 * instance, so those methods see one complete set of percentages; the public fields can also be
 * read without the lock. Archive nodes report archive and journal shares, and other nodes report
 * lock and commit shares instead.
 */
package com.bridarix.impl.stats;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

// Breaks a node's active time down into CPU, wait and runnable percentages, plus idle time
public class ProcessUsageSummary {
    public int idlePercent;
    public int cpuPercent;
    public int runnablePercent;
    public int syncPercent;
    public int lockPercent;
    public int fetchPercent;
    public int commitPercent;
    public int throttlePercent;
    public int networkSendPercent;
    public int archiveReadPercent;
    public int archiveWritePercent;
    public int journalWritePercent;
    /**
     * Set at construction; it decides which shares toString and toXML include, not how update
     * computes them.
     */
    public boolean isArchiveNode;
    /**
     * The counters below hold the last value read from a status tag and keep it when a later tag
     * omits the attribute.
     */
    private long activeTime;
    private long idleTime;
    private long stallPointWaitTime;
    private long syncPointWaitTime;
    private long userMilliseconds;
    private long kernelMilliseconds;
    private long transactionBlockedTime;
    private long platformObjectCheckOpenTime;
    private long platformObjectCheckPopulatedTime;
    private long platformObjectCheckCompleteTime;
    private long loadObjectTime;
    private long remoteCommitTime;
    private long nodeSocketBufferWriteTime;
    private long archiveReadTime;
    private long archiveWriteTime;
    private long archiveFsyncTime;
    private long archiveDirectoryTime;
    private long journalWriteTime;
    private long journalFsyncTime;
    private long journalDirectoryTime;
    private long archiveSyncThrottleTime;
    private long memoryThrottleTime;
    private long writeThrottleTime;
    private long outgoingMessageThrottleTime;
    private long archiveBandwidthThrottleTime;
    private long journalBandwidthThrottleTime;

    public ProcessUsageSummary(boolean isArchiveNode) {
        this.isArchiveNode = isArchiveNode;
    }

    public synchronized void update(Tag status) {
        receive(status);

        // Milliseconds is not kept between calls, so a tag without it gives an idle share of 0.
        long deltaTime = get(status, "Milliseconds", 0);
        idlePercent = percent(idleTime, deltaTime);

        // Capped at 100 further down: 1200 ms of user plus kernel time over 1000 ms active gives
        // 120, then 100.
        cpuPercent = percent(userMilliseconds + kernelMilliseconds, activeTime);
        // The object-check times are taken out of the wait times here and counted under fetch
        // instead. This share is not clamped and goes negative when they exceed the waits.
        syncPercent = percent(syncPointWaitTime + stallPointWaitTime
            - platformObjectCheckOpenTime - platformObjectCheckPopulatedTime - platformObjectCheckCompleteTime, activeTime);
        lockPercent = percent(transactionBlockedTime, activeTime);
        fetchPercent = percent(platformObjectCheckOpenTime
            + platformObjectCheckPopulatedTime + platformObjectCheckCompleteTime + loadObjectTime, activeTime);
        commitPercent = percent(remoteCommitTime, activeTime);
        networkSendPercent = percent(nodeSocketBufferWriteTime, activeTime);

        archiveReadPercent = percent(archiveReadTime, activeTime);
        archiveWritePercent = percent(archiveWriteTime + archiveFsyncTime + archiveDirectoryTime, activeTime);
        journalWritePercent = percent(journalWriteTime + journalFsyncTime + journalDirectoryTime, activeTime);

        throttlePercent = percent(archiveSyncThrottleTime + memoryThrottleTime + writeThrottleTime + outgoingMessageThrottleTime
            + archiveBandwidthThrottleTime + journalBandwidthThrottleTime, activeTime);

        cpuPercent = Math.min(100, cpuPercent);
        // Runnable is what is left of active time after every other share: CPU 40, Sync 10, Lock 5
        // and the rest 0 leave 45. Lock, commit and the archive shares are subtracted whatever
        // isArchiveNode is.
        runnablePercent = 100 - cpuPercent - syncPercent - lockPercent - fetchPercent - commitPercent
            - throttlePercent - networkSendPercent - archiveReadPercent - archiveWritePercent - journalWritePercent;
        // Clamped to 0..100 because the separately rounded shares can add up to more than 100.
        runnablePercent = Math.max(0, Math.min(100, runnablePercent));
        // With no active time every other share is 0, which would otherwise leave runnable at 100.
        if (activeTime == 0) {
            runnablePercent = 0;
        }
    }

    @Override
    synchronized public String toString() {
        if (isArchiveNode) {
            return String.format("Idle %d%% + CPU %d%% Runnable %d%% Sync %d%% Fetch %d%% Throttle %d%% Network Send %d%%"
                    +" Archive Read %d%% Write %d%% Journal %d%%",
                idlePercent, cpuPercent, runnablePercent, syncPercent,
                fetchPercent, throttlePercent, networkSendPercent,
                archiveReadPercent, archiveWritePercent, journalWritePercent
            );
        } else {
            return String.format("Idle %d%% + CPU %d%% Runnable %d%% Sync %d%% Lock %d%% Fetch %d%% Commit %d%% Throttle %d%% Network Send %d%%",
                idlePercent, cpuPercent, runnablePercent, syncPercent, lockPercent,
                fetchPercent, commitPercent, throttlePercent, networkSendPercent
            );
        }
    }

    /**
     * Idle through NetworkSend are written for every node. Archive nodes add ArchiveRead,
     * ArchiveWrite and JournalWrite, and other nodes add Lock and Commit.
     */
    synchronized public Tag toXML() {
        Tag tag = TagFactory.createTag("UsageSummary");
        tag.addAttribute("Idle", idlePercent);
        tag.addAttribute("CPU", cpuPercent);
        tag.addAttribute("Runnable", runnablePercent);
        tag.addAttribute("Sync", syncPercent);
        tag.addAttribute("Fetch", fetchPercent);
        tag.addAttribute("Throttle", throttlePercent);
        tag.addAttribute("NetworkSend", networkSendPercent);
        if (isArchiveNode) {
            tag.addAttribute("ArchiveRead", archiveReadPercent);
            tag.addAttribute("ArchiveWrite", archiveWritePercent);
            tag.addAttribute("JournalWrite", journalWritePercent);
        } else {
            tag.addAttribute("Lock", lockPercent);
            tag.addAttribute("Commit", commitPercent);
        }
        return tag;
    }


    /**
     * Each counter's current value is passed as the default, so an attribute missing from the tag
     * keeps its previous value.
     */
    private void receive(Tag status) {
        activeTime                = get(status, "ActiveTime", activeTime);
        idleTime                  = get(status, "IdleTime", idleTime);
        stallPointWaitTime        = get(status, "StallPointWaitTime", stallPointWaitTime);
        syncPointWaitTime         = get(status, "SyncPointWaitTime", syncPointWaitTime);
        userMilliseconds          = get(status, "UserMilliseconds", userMilliseconds);
        kernelMilliseconds        = get(status, "KernelMilliseconds", kernelMilliseconds);
        transactionBlockedTime    = get(status, "TransactionBlockedTime", transactionBlockedTime);
        platformObjectCheckOpenTime         = get(status, "PlatformObjectCheckOpenTime", platformObjectCheckOpenTime);
        platformObjectCheckPopulatedTime    = get(status, "PlatformObjectCheckPopulatedTime", platformObjectCheckPopulatedTime);
        platformObjectCheckCompleteTime     = get(status, "PlatformObjectCheckCompleteTime", platformObjectCheckCompleteTime);
        loadObjectTime            = get(status, "LoadObjectTime", loadObjectTime);

        remoteCommitTime          = get(status, "RemoteCommitTime", remoteCommitTime);
        nodeSocketBufferWriteTime = get(status, "NodeSocketBufferWriteTime", nodeSocketBufferWriteTime);

        archiveReadTime           = get(status, "ArchiveReadTime", archiveReadTime);
        archiveWriteTime          = get(status, "ArchiveWriteTime", archiveWriteTime);
        archiveFsyncTime          = get(status, "ArchiveFsyncTime", archiveFsyncTime);
        archiveDirectoryTime      = get(status, "ArchiveDirectoryTime", archiveDirectoryTime);
        journalWriteTime          = get(status, "JournalWriteTime", journalWriteTime);
        journalFsyncTime          = get(status, "JournalFsyncTime", journalFsyncTime);
        journalDirectoryTime      = get(status, "JournalDirectoryTime", journalDirectoryTime);

        archiveSyncThrottleTime         = get(status, "ArchiveSyncThrottleTime", archiveSyncThrottleTime);
        memoryThrottleTime              = get(status, "MemoryThrottleTime", memoryThrottleTime);
        writeThrottleTime               = get(status, "WriteThrottleTime", writeThrottleTime);
        outgoingMessageThrottleTime     = get(status, "OutgoingMessageThrottleTime", outgoingMessageThrottleTime);
        archiveBandwidthThrottleTime    = get(status, "ArchiveBandwidthThrottleTime", archiveBandwidthThrottleTime);
        journalBandwidthThrottleTime    = get(status, "JournalBandwidthThrottleTime", journalBandwidthThrottleTime);
    }

    /**
     * Also keeps the default when reading the attribute throws NumberFormatException, so one
     * malformed value does not stop the update.
     */
    private long get(final Tag status, final String attribute, final long defaultValue) {
        try {
            return status.getLongAttribute(attribute, defaultValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private int percent(long numerator, long denominator) {
        if (denominator == 0) {
            return 0;
        }
        // Adding half the denominator rounds half up for non-negative values: 1 of 3 gives
        // (100+1)/3 = 33, and 2 of 3 gives (200+1)/3 = 67.
        return (int) ((100L * numerator + denominator / 2) / denominator);
    }
}
