package com.bridarix.impl.util;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Utility for selecting a leader archive(s) for storage groups.  Supports multiple storage
 * groups as well as old archive formats that did not support multiple storage groups or
 * explicit leader archives.
 */
public class LeaderSelector<Archive extends HasShortString> {
    // The storage group ID of an UNPARTITIONED storage group
    private final long UNPARTITIONED_STORAGE_GROUP_ID = 2L;

    /**
     * Diagnostic messages collected while reading histories and choosing leaders, returned
     * read-only by getNotes.
     */
    private List<String> notes = new LinkedList<String>();
    private Map<String, Archive> uuidmap = new HashMap<String, Archive>();
    /**
     * Keyed by LocalArchive id; the count is how many histories list that id as an OtherArchive
     * with EndTime 0. An archive's own id starts at 0 so it is present even when nobody reports it
     * alive.
     */
    private Map<String, Integer> aliveCount = new HashMap<String, Integer>();
    private Map<Archive, Long> lastWrites = new HashMap<Archive, Long>();
    /**
     * Storage group id to the archives nominated at the highest epoch seen so far for that group.
     */
    private Map<Long, Vector<Archive>> candidates = new HashMap<Long, Vector<Archive>>();

    /** Map of storage group id to candidate epoch value. */
    private Map<Long, Long> candidateEpochs = new HashMap<Long, Long>();

    /** Map of archive to storage group id(s) for which the archive is a leader candidate. */
    private Map<Archive, Vector<Long>> leadingStorageGroups = new HashMap<Archive, Vector<Long>>();

    /** Identifies the archive that will be the leader of the unpartitioned storage group. */
    private Archive unpartitionedStorageGroupLeader = null;

    /** Maximum epoch value seen from all nodes. */
    private long maxEpoch = 0;

    /** Set of ids for which a storage group is on-line. */
    private Set<Long> onlineStorageGroups = new HashSet<Long>();

    /** Set of archives for which all storage groups are on-line. */
    private final Set<Archive> archivesWithAllStorageGroupsOnline = new HashSet<Archive>();

    /**
    * Initialize the collection of storage groups that are on-line.
    *
    * @param onlineGroups a list of storage group ids for which a storage group is already on-line.
    */
   public void addOnlineStorageGroups(Collection<Long> onlineGroups) {
    onlineStorageGroups.addAll(onlineGroups);
   }

    /**
     * Indicates if the leader archive is to be assigned for this archive. True if all storage
     * groups are not online.
     *
     * @param archive the archive to be assessed.
     * @return true if the leader has yet to be assigned.
     */
    public boolean requiresLeaderAssignment(Archive archive) {
        return !archivesWithAllStorageGroupsOnline.contains(archive);
    }

    /**
     * Supply a Tag with the archive history to the leader selector.
     *
     * @param archive the archive whose history is provided.
     * @param archiveHistory a tag containing all of the archive history.
     */
    public void add(Archive archive, Tag archiveHistory) {
        try {
            String local = archiveHistory.getAttribute("LocalArchive");

            // A repeated LocalArchive id is ignored entirely, so the first archive supplying that
            // id keeps it and the later one gets no counts, last write or candidacy.
            if(uuidmap.containsKey(local)) {
                notes.add("Skipping duplicate LocalArchive ID " + local + " for " + archive.toShortString());
                return;
            }

            // Read before the id is recorded, so a missing LastWrite abandons the whole history
            // through the outer catch and leaves no archive without a last write.
            long lastWrite = archiveHistory.getLongAttribute("LastWrite");

            uuidmap.put(local, archive);

            if(!aliveCount.containsKey(local))
                aliveCount.put(local, 0);

            lastWrites.put(archive, lastWrite);

            for(Tag child: archiveHistory)
                try {
                    // Only entries with EndTime 0 count as currently alive. A malformed entry is
                    // noted and skipped, while any other runtime failure aborts the whole add.
                    if(child.isNamed("OtherArchive") && (child.getLongAttribute("EndTime") == 0L)) {
                        String other = child.getAttribute("Archive");
                        int count = 0;

                        if(aliveCount.containsKey(other))
                            count = aliveCount.get(other);

                        aliveCount.put(other, count + 1);
                    }
                } catch(XmlException xmle) {
                    notes.add("Malformed OtherArchive entry: " + xmle.getMessage() + "\nTag: " + child.toString());
                } catch(RuntimeException re) {
                    throw new IllegalStateException(
        	                "Invalid archive history: " + re.getMessage() + "\nArchive: " + archive.toShortString());
                }
            Tag archiveState = archiveHistory.findChild("ArchiveState");

            // An archive whose state lists no off-line group (or has no state at all) is recorded
            // as not needing leader assignment.
            if (!parseArchiveState(archive, archiveState))  {
                // No need to run leader for this archive since none of its storage groups are offline.
                archivesWithAllStorageGroupsOnline.add(archive);
            }

        } catch(XmlException xmle) {
            notes.add("Archive history was not readable for " + archive.toShortString());
        }
    }

    /**
     * Parses the provided archive state and adds the archive as a leader candidate for each
     * storage group that is off-line.
     *
     * @param archive the source of the archive state.
     * @param archiveState a tag containing the state from the archive.
     * @return true if the state indicates this archive has at least one off-line storage group.
     * @throws XmlException if the leader candidate information cannot be read.
     */
    private boolean parseArchiveState(Archive archive, Tag archiveState) throws XmlException {
        boolean goodState = false;
        boolean hasOfflineSgs = false;
        // archiveState is optional; if it did not exist the archive is an old version that only
        // supported one leader.
        if (archiveState != null) {
            Tag leaderCandidates = archiveState.findChild("LeaderCandidate");
            if (leaderCandidates != null) {
	            // maxEpoch tracks the largest epoch across all archives and feeds the epoch option
	            // issued to the unpartitioned leader.
	            long epoch = leaderCandidates.getLongAttribute("epoch");
	            if (epoch > maxEpoch) {
	                maxEpoch = epoch;
	            }
	            for (Tag storageGroup : leaderCandidates) {
	                if (storageGroup.getName().equals("StorageGroup")) {
	                    goodState = true;
	                    long sgId = storageGroup.getLongAttribute("id");
	                    // Groups already on-line are skipped, so this archive never becomes a
	                    // candidate for them.
	                    if (onlineStorageGroups.contains(sgId)) {
	                        continue;
	                    }
                        hasOfflineSgs = true;
	                    notes.add(String.format("Archive %s is a leader candidate for sg id=%d epoch=%d", archive.toShortString(), sgId, epoch));
	                    long candidateEpoch = 0;
	                    if (candidateEpochs.containsKey(sgId)) {
	                        candidateEpoch = candidateEpochs.get(sgId);
	                    }
	                    Vector<Archive> candidateVector = candidates.get(sgId);
	                    // A strictly higher epoch discards earlier candidates. Example: candidates
	                    // at epoch 3, then an archive at epoch 5 replaces them, and a later one at
	                    // epoch 4 is ignored.
	                    if (candidateVector == null || epoch > candidateEpoch) {
	                        candidateVector = new Vector<Archive>();
	                        candidates.put(sgId, candidateVector);
	                    }
	                    // Only insert in candidates if epoch is >= previous leader.
	                    if (epoch >= candidateEpoch) {
		                    candidateVector.add(archive);
		                    candidateEpochs.put(sgId, epoch);
	                    }
	                }
	            }
            }

            // goodState is set only when a StorageGroup child exists, including on-line ones, so
            // the note is about missing data, not about everything being on-line.
            if (!goodState) {
                notes.add(String.format("Archive %s has no storage group leader candidate information: raw XML:\n%s",
                        archive.toShortString(), archiveState.toString()));
            }
        } else {
            notes.add(String.format("Archive %s has no archive state", archive.toShortString()));
        }
        return hasOfflineSgs;
    }

    /**
     * Clear all data from this leader selector.  This allows a LeaderSelector to be
     * reused.
     */
    public void clear() {
        notes.clear();
        uuidmap.clear();
        aliveCount.clear();
        lastWrites.clear();
        candidates.clear();
        candidateEpochs.clear();
        onlineStorageGroups.clear();
        leadingStorageGroups.clear();
        unpartitionedStorageGroupLeader = null;
        maxEpoch = 0L;
        archivesWithAllStorageGroupsOnline.clear();
    }

    /**
     * Determine the leader archive(s) or null if a conclusion cannot be reached.  This
     * method returns the archive that is leader of the UNPARTITIONED storage group.
     * To get the data representing the other leader archives, call <code>getOptions</code>
     * passing the Archive instance returned from this method.
     *
     * @return the leader of the UNPARTITIONED storage group or null.
     */
    public Archive selectLeaders() {
        // Ids reported alive by others but never supplied through add are only noted; they are
        // also excluded from the alive-count fallback below.
        for(String uuid: aliveCount.keySet())
            if(!uuidmap.containsKey(uuid))
                notes.add("OtherArchive references an unknown ID: " + uuid);

        // Each candidacy counts as one vote, the most popular candidate wins.
        if(!candidates.isEmpty()) {
            // Popularity counts how many groups each archive is a candidate for, so an archive
            // nominated for several groups tends to lead them all.
            Map<Archive, Integer> popularity = new HashMap<Archive, Integer>(candidates.size());

            for(Vector<Archive> candidateVector: candidates.values())
                for(Archive archive: candidateVector) {
                    int count = 0;

                    if(popularity.containsKey(archive))
                        count = popularity.get(archive);

                    popularity.put(archive, 1 + count);
                }

            for(Map.Entry<Long, Vector<Archive>> entry : candidates.entrySet()) {
                long sgId = entry.getKey();
                if (onlineStorageGroups.contains(sgId)) {
                    notes.add(String.format("Storage group id=%d is already on-line.", sgId));
                    continue;
                }
                // Ties keep the earliest candidate in the vector, which is the first archive added
                // at the winning epoch.
                Archive leader = entry.getValue().get(0);

                for(Archive candidate: entry.getValue())
                    if(popularity.get(candidate) > popularity.get(leader))
                        leader = candidate;
                if (!leadingStorageGroups.containsKey(leader)) {
                    leadingStorageGroups.put(leader, new Vector<Long>());
                }
                leadingStorageGroups.get(leader).add(sgId);
                notes.add(String.format("Storage group id=%d leader is %s", sgId, leader.toShortString()));
                if (sgId == UNPARTITIONED_STORAGE_GROUP_ID){
                    unpartitionedStorageGroupLeader = leader;
                }
            }

            // The note is raised only when nothing was on-line; the return may still be null.
            if (onlineStorageGroups.isEmpty() && unpartitionedStorageGroupLeader == null) {
                notes.add("There is no leader archive for the UNPARTITIONED storage group.");
            }
            return unpartitionedStorageGroupLeader;
        }

        // With candidates empty and some groups on-line, no leader is chosen.
        if (!onlineStorageGroups.isEmpty()) {
            // All storage groups are already on-line.
            return null;
        }

        // No candidates, presumably an old database or nothing online
        notes.add("No leader candidates, could be an old database");

        if(uuidmap.size() == 0)
            return null;

        // Fallback for histories without candidate data: a single archive wins outright, otherwise
        // the most-reported-alive archive with the latest write wins.
        if(uuidmap.size() == 1) {
            notes.add("Only one archive");

            return uuidmap.values().iterator().next();
        }

        // Find the highest alive count among known archives
        int maxAlive = 0;

        // maxAlive starts at 0, so when nobody reports anyone alive every known archive with count
        // 0 is a contender.
        for (Map.Entry<String, Integer> entry : aliveCount.entrySet()) {
            String uuid = entry.getKey();
            if(uuidmap.containsKey(uuid)) {
                int count = entry.getValue();

                if(count > maxAlive)
                    maxAlive = count;
            }
        }

        // Assemble a set of archives that match maxAlive
        Set<Archive> mostAlive = new HashSet<Archive>();

        for (Map.Entry<String, Integer> entry : aliveCount.entrySet())
            if(entry.getValue() == maxAlive) {
                String uuid = entry.getKey();
                
                if(uuidmap.containsKey(uuid))
                    mostAlive.add(uuidmap.get(uuid));
            }

        // Select archive with highest lastWrite
        Archive best = null;
        long maxWrite = -1L;

        for(Archive alive: mostAlive) {
            long lastWrite = lastWrites.get(alive);

            // A LastWrite of 0 wins immediately and stops the search, so with several such
            // archives the HashSet iteration order decides.
            if(lastWrite == 0L) {
                best = alive;
                notes.add(String.format("Archive %s has lastWrite == 0, assumed to be last alive", best.toShortString()));
                break;
            }

            if(lastWrite > maxWrite) {
                if(best == null)
                    notes.add(String.format("Archive %s tentatively selected as last alive", alive.toShortString()));
                else
                    notes.add(String.format("Archive %s has lastWrite %d > %d of %s, so it's better", alive.toShortString(), lastWrite, maxWrite,
                                            best.toShortString()));

                best = alive;
                maxWrite = lastWrite;
            }
        }

        // We either have a best archive, or best is null.

        return best;
    }

    /**
     * Get a map of command line options for the archive leader for the specified archive. These options
     * are only produced when archives contain LeaderCandidates.
     *
     * @param archive the archive that is now the leader for the UNPARTITIONED storage group.
     * @return a map of leader options to deploy on the nodes that are on-line.
     */
    public Map<String, String> getOptions(Archive archive) {
        Map<String, String> options = new HashMap<String, String>();
        if(!candidates.isEmpty()) {
            // The new epoch is one past the largest seen, e.g. max 7 gives 8, so this leader's
            // candidacy outranks every epoch already recorded.
            if (archive.equals(unpartitionedStorageGroupLeader)) {
                // This archive is the leader of the UNPARTITIONED storage group. Specify the
                // new epoch that will be used to ensure that no other "competing" archive
                // wins the leader election.
                options.put("--storage-group-epoch", Long.toString(maxEpoch+1));
            }
            // Identify the storage group id(s) for which the archive is the leader.
            StringBuffer buffer = new StringBuffer();
            if (leadingStorageGroups.containsKey(archive)) {
                for (long sgId: leadingStorageGroups.get(archive)) {
                    if (buffer.length() > 0) {
                        // If archive is leading more than one storage group, separate list
                        // of ids with a comma.
                        buffer.append(",");
                    }
                    buffer.append(sgId);
                }
            }
            // Always set when candidates exist, so an archive leading nothing is told explicitly.
            if (buffer.length() == 0) {
                // Leads no storage group.
                buffer.append("none");
            }

            options.put("--storage-group-leader", buffer.toString());
        }

        return options;
    }

    public List<String> getNotes() {
        return Collections.unmodifiableList(notes);
    }
}
