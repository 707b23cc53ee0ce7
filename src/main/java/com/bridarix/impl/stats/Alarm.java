/*
 * Ties an alarm definition to one entity under a unique id, and records when the alarm was last
 * signaled along with optional user data. Alarms round-trip through XML tags, and asAlarm picks
 * the class to build from the tag name. Equality and hashing rest on the id alone. Static helpers
 * sort alarms by signal time and trim a map of them by dropping the earliest-signaled entries.
 */
package com.bridarix.impl.stats;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * Encapsulates an @{AlarmDef} combined with an entity identifier and some other stuff.
 * 
 */
public class Alarm {

	/** NO_SIG_TS is set in @{#signalTime} when and only when no alarm has been signaled */
	public static final long NO_SIG_TS = -1;
	
	final String id;
	final String entityId;
	final AlarmDef def;
	/**
	 * Stays NO_SIG_TS until one of the signal methods runs.
	 */
	long signalTime = NO_SIG_TS;
	private String userData = null;
	
	public Alarm(AlarmDef def, String entityId) {
		this(def, entityId, UUID.randomUUID().toString(), NO_SIG_TS);
	}
	
	/**
	 * The checks follow the field assignments, so the object passed for the failure message
	 * already carries the supplied values.
	 */
	private Alarm(AlarmDef def, String entityId, String id, long ts) {
		this.def = def;
		this.entityId = entityId;
		this.id = id;
		this.signalTime = ts;

		Preconditions.checkArgument(def != null,
				"AlarmDef must be suplied, %s", this);
		Preconditions.checkArgument(!StringUtils.isBlank(entityId),
				"empty entityId, %s", this);
		Preconditions.checkArgument(!StringUtils.isBlank(id),
				"empty Id, %s", this);
	}
	
	/** Reconstitute an alarm from an xml tag */
	public Alarm(Tag t) throws XmlException {
		this(t, new AlarmDef(t.findChild("AlarmDefinition")));
	}

	/** Reconstitute an alarm from an xml tag */
	protected Alarm(Tag t, AlarmDef def) throws XmlException {
		// A tag without signalTime falls back to NO_SIG_TS, and a missing userData falls back to
		// null, which matches encode writing userData only when it is set.
		this(def, t.getAttribute("entityId"), t.getAttribute("id"),
				t.getLongAttribute("signalTime", NO_SIG_TS));
		this.userData = t.getAttribute("userData", null);
	}

	/** convert to an xml tag */
	public Tag toTag() {
		Tag t = TagFactory.createTag("Alarm");
		encode(t);
		return t;
	}
	
	public void encode(Tag t) {
		t.addAttribute("id", id);
		t.addAttribute("entityId", entityId);
		if (userData != null)
			t.addAttribute("userData", userData);
		t.addAttribute("signalTime", signalTime);
		def.encode(t.addChild("AlarmDefinition"));
	}

	public String getId() {
		return id;
	}

	public AlarmDef getDef() {
		return def;
	}
	
	/**
	 * Matches on definition name only, and a null argument gives false.
	 */
	public boolean isSame(AlarmDef aDef) {
		return aDef != null && def.getName().equals(aDef.getName());
	}
	
	public String getEntity() {
		return entityId;
	}

	public String getUserData() {
		return userData;
	}

	public Alarm signal() {
		return signal(System.currentTimeMillis());
	}

	/**
	 * The user data is replaced before the time is stamped, so a null argument clears it.
	 */
	public Alarm signal(String userData) {
		this.userData = userData;
		return signal(System.currentTimeMillis());
	}

	public Alarm signal(long ts) {
		this.signalTime = ts;
		return this;
	}

	public long getSignalTime() {
		return signalTime;
	}

	public int hashCode() {
		return id.hashCode();
	}

	public boolean equals(Object o) {
		if (!(o instanceof Alarm))
			return false;
		return id.equals(((Alarm) o).id);
	}

	public String toString() {
		return toString(entityId);
	}

	public String toString(String prettyEntityId) {
		return String.format(
				"Alarm id=%s entity=[%s] def=[%s] ud=[%s]", 
				id, 
				(prettyEntityId != null ? prettyEntityId : entityId), 
				def, 
				(userData != null ? userData : ""));
	}

	/** sort an alarm list in signaled order */
	public static List<Alarm> sortByTime(Collection<Alarm> mAlarms) {
		List<Alarm> alarms = new ArrayList<Alarm>(mAlarms);
		Collections.sort(alarms, timeComparator);
		return alarms;
	}

	/** compare by signal time (and nothing else!!!) */
	public static Comparator<Alarm> timeComparator = new Comparator<Alarm>() {
		// Returns -1, 0 or 1 from direct comparison, so unsignaled alarms, holding -1, sort before
		// any alarm signaled at a nonnegative time.
		public int compare(Alarm o1, Alarm o2) {
			if (o1.getSignalTime() < o2.getSignalTime())
				return -1;
			if (o1.getSignalTime() == o2.getSignalTime())
				return 0;
			return 1;
		}
	};

	/** prune list based on "time based comparison" */
	public static void prune(Map<String, Alarm> alarms, int max, int div) {
		// Only a map holding more than max alarms is trimmed, and then only the max/div earliest
		// alarms are removed, using integer division: with 10 alarms, max 8 and div 2, the first 4
		// in time order go. Removal looks up each alarm's id, so the map must be keyed by id.
		if (alarms.size() > max) {
			List<Alarm> sorted = Alarm.sortByTime(alarms.values());
			int num = 0;
			for (Alarm alarm : sorted) {
				num++;
				if (num > max / div)
					return;
				alarms.remove(alarm.getId());
			}
		}
	}

	/** map an alarm tag to the class named by the tag */
	public static Alarm asAlarm(Tag t) throws XmlException {
		// AlarmWatch tags build the subclass, Alarm tags build the base class, and any other name
		// throws.
		if ("AlarmWatch".equals(t.getName()))
			return new AlarmWatch(t);
		if ("Alarm".equals(t.getName()))
			return new Alarm(t);
		throw new IllegalStateException("Not an Alarm class: " + t.getName());
	}
}
