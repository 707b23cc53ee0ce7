/*
 * Keeps a map from a (stable id, requirements name) pair to ArchiveJournalDirs, backed by a
 * ConcurrentHashMap unless built by withUnmodifiableMap, with lookups and removals by one pair or
 * by every pair sharing a stable id. Queries over a stable id scan every entry, so their cost
 * grows with the whole map. putIfAbsent is the one insert that enforces a rule: no two archives of
 * the same stable id may share an archive directory or a journal directory. getAllArchives, keySet
 * and entrySet expose the live map, so changes through them reach this object.
 */
package com.bridarix.descriptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DescriptionArchives {

	/**
	 * With a ConcurrentHashMap behind it, put with null dirs throws NullPointerException; the
	 * unmodifiable form refuses every write with UnsupportedOperationException.
	 */
	private final Map<PeerAndReqKey, ArchiveJournalDirs> archives;
	
	public DescriptionArchives() {
		archives = new ConcurrentHashMap<PeerAndReqKey, ArchiveJournalDirs>();
	}

	/**
	 * Copies other's entries into a fresh concurrent map, so later adds and removes on either side
	 * stay separate; the ArchiveJournalDirs values themselves are shared.
	 */
	public DescriptionArchives(DescriptionArchives other) {
		archives = new ConcurrentHashMap<PeerAndReqKey, ArchiveJournalDirs>();
		putAll(other);
	}

	/**
	 * Keeps the given map itself, so an unmodifiable source stays unmodifiable.
	 */
	private DescriptionArchives(Map<PeerAndReqKey, ArchiveJournalDirs> archives) {
		this.archives = archives;
	}

	public ArchiveJournalDirs getArchive(String stableId, String reqGroupName) {
		return this.archives.get(new PeerAndReqKey(stableId, reqGroupName));
	}

	public Map<PeerAndReqKey, ArchiveJournalDirs> getArchives(String stableId) {
		// A new HashMap snapshot: removing from it leaves this object unchanged, and a stable id
		// with no entries yields an empty map.
		Map<PeerAndReqKey, ArchiveJournalDirs> result = new HashMap<PeerAndReqKey, ArchiveJournalDirs>();
		for (Entry<PeerAndReqKey, ArchiveJournalDirs> elem : this.archives
				.entrySet()) {
			if (elem.getKey().getStableId().equals(stableId)) {
				result.put(elem.getKey(), elem.getValue());
			}
		}
		return result;
	}

	public Map<PeerAndReqKey, ArchiveJournalDirs> getAllArchives() {
		// Returns the backing map itself, not a copy; putAll and withUnmodifiableMap read through
		// it.
		return this.archives;
	}

	/**
	 * Removes duplicate peer ids from map, keeping a single archive per
	 * stable id.
	 */
	public Map<String, ArchiveJournalDirs> getArchivesOld() {
		ConcurrentMap<String, ArchiveJournalDirs> result = new ConcurrentHashMap<String, ArchiveJournalDirs>();
		for (Entry<PeerAndReqKey, ArchiveJournalDirs> elem : this.archives
				.entrySet()) {
			// ConcurrentHashMap iteration order is unspecified, so for a stable id with groups A
			// and B either archive may be the one kept.
			result.putIfAbsent(elem.getKey().stableId, elem.getValue());
		}
		return result;
	}

	public Map<String, Map<String, ArchiveJournalDirs>> getAsMapOfMaps() {
		Map<String, Map<String, ArchiveJournalDirs>> result = new HashMap<String, Map<String, ArchiveJournalDirs>>();
		for (Entry<PeerAndReqKey, ArchiveJournalDirs> elem : this.archives
				.entrySet()) {
			String stableId = elem.getKey().getStableId();
			// Creates the inner map on first sight of a stable id; keys (p1,g1), (p1,g2), (p2,g1)
			// give {p1:{g1,g2}, p2:{g1}}.
			if (result.get(stableId) == null) {
				result.put(stableId, new HashMap<String, ArchiveJournalDirs>());
			}
			result.get(stableId).put(elem.getKey().getReqGroup(),
					elem.getValue());
		}
		return result;
	}

	public Set<PeerAndReqKey> keySet() {
		// keySet and entrySet are live views, so removing through them removes from this object.
		return this.archives.keySet();
	}

	public Set<Entry<PeerAndReqKey, ArchiveJournalDirs>> entrySet() {
		return this.archives.entrySet();
	}

	public int size() {
		return this.archives.size();
	}

	public void clear() {
		this.archives.clear();
	}

	public void putAll(DescriptionArchives other) {
		// Entries already present under the same key are overwritten by other's.
		this.archives.putAll(other.getAllArchives());
	}

	public ArchiveJournalDirs get(String stableId, String group) {
		return this.archives.get(new PeerAndReqKey(stableId, group));
	}

	public boolean containsKey(PeerAndReqKey peerGroupKey) {
		return this.archives.containsKey(peerGroupKey);
	}

	public boolean containsKey(String stableId, String reqName) {
		return containsKey(new PeerAndReqKey(stableId, reqName));
	}

	public boolean containsKeyValue(PeerAndReqKey key, ArchiveJournalDirs dirs) {
		// One lookup, so a concurrent remove cannot come between a check and a read.
		ArchiveJournalDirs existing = this.archives.get(key);
		return existing != null && existing.equals(dirs);
	}

	public boolean containsStableId(String stableId) {
		for (PeerAndReqKey key : this.archives.keySet()) {
			if (key.getStableId().equals(stableId)) {
				return true;
			}
		}
		return false;
	}

	public boolean findArchive(String stableId, String path, String reqName) {
		for (Entry<PeerAndReqKey, ArchiveJournalDirs> elem : this.archives
				.entrySet()) {
			if (elem.getKey().getStableId().equals(stableId)) {
				ArchiveJournalDirs dirs = elem.getValue();
				// Matches on stable id, on archive dir equal to path, and on requirements name
				// only when reqName is non-null, so null acts as a wildcard; journal dirs are not
				// compared.
				if (dirs != null
						&& (reqName == null || (reqName
								.equals(dirs.getRequirementsName())))
						&& dirs.getArchiveDir().equals(path)) {
					return true;
				}
			}

		}
		return false;
	}

	public boolean isEmpty() {
		return this.archives.isEmpty();
	}

	public void put(String stableId, String group, ArchiveJournalDirs dirs) {
		this.archives.put(new PeerAndReqKey(stableId, group), dirs);
	}

	public ArchiveJournalDirs putIfAbsent(String stableId,
			ArchiveJournalDirs dirs) {
		// The key's second part comes from dirs itself, so the group stored for this insert equals
		// dirs.getRequirementsName().
		PeerAndReqKey newKey = new PeerAndReqKey(stableId,
				dirs.getRequirementsName());
		// existing is non-null when the key was already taken; dirs is then not stored but is
		// still checked against the other archives below.
		ArchiveJournalDirs existing = this.archives
				.putIfAbsent(newKey, dirs);
		// Reject archive or journal dirs shared with another archive of the same peer

		for (Map.Entry<PeerAndReqKey, ArchiveJournalDirs> elem : getArchives(
				stableId).entrySet()) {
			// With (p1,r1) using archive /a, inserting dirs for (p1,r2) with archive /a throws;
			// re-inserting for (p1,r1) is skipped by the key comparison.
			if ((elem.getValue().getArchiveDir().equals(dirs.getArchiveDir()) || elem.getValue()
					.getJournalDir().equals(dirs.getJournalDir()))
					&& !newKey.equals(elem.getKey())) {
				if (existing == null) {
					// the new archive was added above; a rejected one does not stay
					this.archives.remove(newKey, dirs);
				}
				throw new IllegalArgumentException(String.format(
						"new archive [%s] collides with existing [%s]", dirs,
						elem.getValue()));
			}
		}
		return existing;
	}

	public void remove(PeerAndReqKey key) {
		this.archives.remove(key);
	}

	public ArchiveJournalDirs removeArchive(String stableId, String group) {
		return this.archives.remove(new PeerAndReqKey(stableId, group));
	}

	public Map<PeerAndReqKey, ArchiveJournalDirs> removeArchives(String stableId) {
		Map<PeerAndReqKey, ArchiveJournalDirs> result = new HashMap<PeerAndReqKey, ArchiveJournalDirs>();
		// Removes through the entry-set iterator, which ConcurrentHashMap allows during iteration;
		// removed entries come back in a new map, empty when none matched.
		Iterator<Entry<PeerAndReqKey, ArchiveJournalDirs>> iterator = this.archives
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<PeerAndReqKey, ArchiveJournalDirs> elem = iterator.next();
			if (elem.getKey().getStableId().equals(stableId)) {
				result.put(elem.getKey(), elem.getValue());
				iterator.remove();
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "DescriptionArchives [" + archives + "]";
	}

	/**
	 * The returned object reads through to other's map and refuses every change.
	 */
	public static DescriptionArchives withUnmodifiableMap(
			DescriptionArchives other) {
		return new DescriptionArchives(Collections.unmodifiableMap(other
				.getAllArchives()));
	}

	/**
	 * Map key pairing stable id and requirements name; either part may be null, and equals and
	 * hashCode treat two null parts as equal.
	 */
	public static class PeerAndReqKey {

		private final String stableId;
		private final String reqName;

		public PeerAndReqKey(String stableId, String reqName) {
			this.stableId = stableId;
			this.reqName = reqName;
		}

		public String getStableId() {
			return this.stableId;
		}

		/**
		 * Returns the requirements name given at construction; getAsMapOfMaps uses it as the inner
		 * key.
		 */
		public String getReqGroup() {
			return this.reqName;
		}

		@Override
		public int hashCode() {
			// Both fields feed hashCode as well as equals, keeping the two consistent for map
			// lookups.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((this.reqName == null) ? 0 : this.reqName.hashCode());
			result = prime * result
					+ ((this.stableId == null) ? 0 : this.stableId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PeerAndReqKey other = (PeerAndReqKey) obj;
			if (this.reqName == null) {
				if (other.reqName != null)
					return false;
			} else if (!this.reqName.equals(other.reqName))
				return false;
			if (this.stableId == null) {
				if (other.stableId != null)
					return false;
			} else if (!this.stableId.equals(other.stableId))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "PeerAndReqKey [stableId=" + stableId + ", reqName="
					+ reqName + "]";
		}

	}

}
