/*
 * Describes one alarm rule. It is either a statistic alarm that compares a metric against a
 * threshold for a breach duration, or an alarm that fires on a named event type for a dimension
 * and entity. Definitions are built through one of two constructors or read from an XML tag; the
 * tag constructor delegates to the statistic constructor, with defaults for absent attributes.
 * Every field is final, so a definition never changes after construction. encode writes the
 * attributes that the tag constructor reads, and the static encode and decode convert whole
 * collections to and from child tags.
 */
package com.bridarix.impl.stats;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class AlarmDef {
	public static final String WILDCARD_ID = "*";

	public enum AggrFunc {None, Sum, Average}

	/**
	 * For definitions other than StatAlert, metric is null and the comparison fields hold the
	 * defaults GE, 0.0, None and Reset, with a breach duration of -1.
	 */
	final String name;              // FooAlarm1
	final String desc;
	final EventType eventType;      // StatAlert
	final String metric;            // Load:AverageOutstanding
	/**
	 * Derived as evaluationUnit.toMillis(evaluationPeriods), so 5 with SECONDS gives 5000.
	 */
	final long breachDuration;      // milliseconds
    final Repeat repeat;            // Report again after breach

	final AggrFunc aggrFunc;        // Average
	final Dimension dimension;      // Database
	/**
	 * Never null or blank after construction, because a blank or null filter becomes the wildcard.
	 */
	final String entityId;          // foob or *

	final Operator operator;        // >
	final double threshold;         // 80.0

	final Severity severity;
	final AlarmAction action;

	/**
	 * Builder-style contract in which each setter returns Options so calls chain, ending in
	 * build().
	 */
	interface Options {
		Options named(final String name);
		Options domain();
		Options database(final String name);
		Options node(final String id);
		Options node(final String id, final boolean linear);
		Options peer(final String id);
		Options peer(final String id, final String[] ids);
		Options metric(final String metricName, final AggrFunc aggrFunc);
		Options event(final EventType type);
		Options statistic(final StatFunc func, final int evalPeriod, final TimeUnit evalUnit);
		Options condition(final Operator op, final double threshold);
		Options breachPeriod(final int evalPeriod, final TimeUnit evalUnit);
		Options action(final AlarmAction action, Severity sev, Repeat signaling);
		Options withOptionalDesc(final String desc);
		AlarmDef build();
	}

	public enum AlarmAction {LogOnly, NotifyEvent}
	public enum Dimension {Domain, Database, Host, Node}
	public enum Severity {Severe, Warning, Info, Debug}
	public enum EventType {
		StatAlert,
		NodeJoined, NodeLeft, NodeFailed, PeerJoined, PeerLeft,
		DatabaseActive, DatabaseInactive, DatabaseStarted, DatabaseStopped,
		EnforcerFailed,
		EnforcerNodeBackoff,
		EnforcerNodeBackoffMaxRetried,
		ConsensusCommandFailed
	}

	public enum StatFunc {last}

	public enum Operator {EQ, GT, GE, LT, LE, NE}  // =, >, >=, <, <=, !=

	public enum Repeat {Reset, Continue}
	/*
	  Reset -Alarm is generated and the breach count is reset
	  Continue -Alarm keeps the breach count and continues signaling
	 */

	public AlarmDef(final String alarmName,
                    final String alarmDesc,
                    final Severity severity,
                    final EventType eventType,        // !StatAlert
                    final Dimension dimension,        // Database
                    final String entityFilter,        // foob or * for empty
                    final AlarmAction action) {
		// Event constructor: it rejects a blank name and StatAlert. Its statistic defaults equal
		// what the tag constructor reads when those attributes are absent, so encoding and
		// decoding such a definition gives the same field values.
		Preconditions.checkArgument(!StringUtils.isBlank(alarmName), "empty name");
		Preconditions.checkArgument(eventType != EventType.StatAlert, "only for domain events");

		this.name = alarmName;
		this.desc = alarmDesc;

		this.action = action;
		this.entityId = StringUtils.isBlank(entityFilter) ? "*" : entityFilter;
		this.severity = severity;
		this.eventType = eventType;
		this.dimension = dimension;

		this.metric = null;
		this.threshold = 0.0;
		this.breachDuration = -1;
		this.operator = Operator.GE;
		this.aggrFunc = AggrFunc.None;
		this.repeat = Repeat.Reset;
	}

	/**
	 * Statistic constructor, also used by the tag constructor for every event type. The metric and
	 * aggregation checks run only for StatAlert, so other event types pass with whatever values
	 * they carry.
	 */
	public AlarmDef(final String alarmName,
                    final String alarmDesc,
                    final Severity severity,
					final EventType type,             // StatAlert
					final String metricName,
                    final AggrFunc aggrFunc,          // Average
                    final Dimension dimension,        // Database
                    final String entityFilter,        // foob or * for empty
					final StatFunc func,              // unused
					final int period,                 // unused
					final TimeUnit unit,              // unused
					final Operator condOp,            // >=
					final double threshold,
					final int evaluationPeriods,
					final TimeUnit evaluationUnit,
					final AlarmAction action,
                    final Repeat continueSignaling) {

        Preconditions.checkArgument(!StringUtils.isBlank(alarmName), "empty name");

		this.name = alarmName;
        this.desc = alarmDesc;

		this.action = action;
		this.dimension = dimension;
		this.entityId = StringUtils.isBlank(entityFilter) ? WILDCARD_ID : entityFilter;
		this.severity = severity;
		this.eventType = type;
		this.metric = metricName;

		// Dereferences evaluationUnit before any check, so a null unit throws
		// NullPointerException.
		this.breachDuration = evaluationUnit.toMillis(evaluationPeriods);
        this.repeat = continueSignaling;
		this.threshold = threshold;
		this.operator = condOp;
		this.aggrFunc = aggrFunc;

		// Only StatAlert is validated further: it needs a metric name, and its dimension decides
		// whether an aggregation function is required or forbidden.
		if (eventType == EventType.StatAlert) {
			Preconditions.checkArgument(!StringUtils.isBlank(metricName), "empty metricName");

            // Host and Node alarms take no aggregation; Database and Domain alarms need one
			if (this.dimension != Dimension.Database &&
				this.dimension != Dimension.Domain) {
				Preconditions.checkArgument(this.aggrFunc == AggrFunc.None,
                    "%s: for dimension %s, the aggregation function cannot be %s",
                    alarmName, dimension.name(), this.aggrFunc.name());
			} else {
				Preconditions.checkArgument(this.aggrFunc != AggrFunc.None,
                    "%s: for dimension %s, the aggregation function cannot be %s",
                    alarmName, dimension.name(), this.aggrFunc.name());
			}
		}
	}

	/**
	 * Absent optional attributes take the defaults passed here (desc null, aggrFunc None, operator
	 * GE, threshold 0, breachDuration -1 ms, repeat Reset). name, severity, eventType, dimension,
	 * entityid and action have no defaults, and an unknown enum name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public AlarmDef(final Tag tag) throws XmlException {
		this(tag.getAttribute("name"),
             tag.getAttribute("desc", null),
             Severity.valueOf(tag.getAttribute("severity")),
		     EventType.valueOf(tag.getAttribute("eventType")),
             tag.getAttribute("metric", null),
             AggrFunc.valueOf(tag.getAttribute("aggrFunc", AggrFunc.None.name())),
             Dimension.valueOf(tag.getAttribute("dimension")),
             tag.getAttribute("entityid"),
		     StatFunc.last,
             -1, TimeUnit.MILLISECONDS,
		     Operator.valueOf(tag.getAttribute("operator", Operator.GE.name())),
             Double.parseDouble(tag.getAttribute("threshold", "0")),
		     (int)tag.getLongAttribute("breachDuration", -1L), TimeUnit.MILLISECONDS,
		     AlarmAction.valueOf(tag.getAttribute("action")),
		     Repeat.valueOf(tag.getAttribute("repeat", Repeat.Reset.name())));
	}

	public Tag toTag() {
		Tag t = TagFactory.createTag("AlarmDef");
		encode(t);
		return t;
	}

	/**
	 * desc is written only when non-blank, and the metric, comparison and breach attributes only
	 * for StatAlert, so a decoded event definition takes the tag constructor's defaults for them.
	 */
	public void encode(final Tag t) {
		t.setAttribute("name", name);
		if (!StringUtils.isBlank(desc)) {
			t.setAttribute("desc", desc);
		}

		t.setAttribute("action", action.name());
		t.setAttribute("entityid", entityId);
		t.setAttribute("severity", severity.name());
		t.setAttribute("eventType", eventType.name());

		t.setAttribute("dimension", dimension.name());

		if (eventType == EventType.StatAlert) {
			t.setAttribute("repeat", repeat.name());
			t.setAttribute("breachDuration", breachDuration);
			t.setAttribute("threshold", Double.toString(threshold));
			t.setAttribute("aggrFunc", aggrFunc.name());
			t.setAttribute("operator", operator.name());
			t.setAttribute("metric", metric);
		}
	}
	
	// GETTERS

	public String getName() {
		return name;
	}

	public Dimension getDimension() {
		return dimension;
	}
	
	public String getDescription() { return desc; }

	public AlarmAction getAction() { return action; }

	public EventType getEventType() { return eventType; }

	public String getEntityFilter() { return entityId; }
	
	/**
	 * Returns null for the wildcard, for a null entity, and for the Domain and Database
	 * dimensions; a Host entity is returned whole.
	 */
	public String getEntityAsHost() {
        String host = null;
        if (entityId != null && ! entityId.equals(WILDCARD_ID)) {
            if (dimension == Dimension.Host) {
            	host = entityId;
            } else if (dimension == Dimension.Node) {
                // A Node entity is cut at its last colon, so "db1:48006" gives pos 3 and returns
                // "db1". A pos of 1 or less (no colon, a leading colon or a one-character prefix)
                // returns null.
                int pos = entityId.lastIndexOf(":");
                if (pos > 1) {
                    host = entityId.substring(0, pos);
                }
            }
        }
        return host;
    }

	public Severity getSeverity() { return severity; }

	/**
	 * Severe, Warning and Info parse by upper-cased name to SEVERE, WARNING and INFO, and Debug
	 * maps to FINE. The last branch runs only when severity is null.
	 */
	public Level asLogLevel() {
        Level logLevel = null;

        if (severity == Severity.Severe
            || severity == Severity.Warning
            || severity == Severity.Info) {
            logLevel = Level.parse(severity.name().toUpperCase());
        } else if (severity == Severity.Debug) {
            logLevel = Level.FINE;
        } else {           											                // SEVERE (default)
            logLevel = Level.SEVERE;
        }

        return logLevel;
    }
	
	public boolean isStat() {
		return (this.eventType == EventType.StatAlert);
	}

	/**
	 * The wildcard matches any id, null included; otherwise a null id never matches.
	 */
	public boolean matchesEntity(final String id) {
		return WILDCARD_ID.equals(entityId) || entityId.equals(id);		
	}

	public String getMetric() {
		return metric;
	}

	public Operator getOperator() { return operator; }
	
	public double getThresold() { return threshold; }

	public AggrFunc getAggrFunc() { return aggrFunc; }
	
	public long getBreachDuration() { return breachDuration; }
	
	public Repeat getRepeat() { return repeat; }

	public String toString() {
		return toString(entityId);
	}

	public String toString(final String prettyEntityId) {
		if (eventType == EventType.StatAlert) {
			// The duration is shown in whole seconds by integer division, so 2500 ms prints 2s and
			// the -1 default prints 0s.
			return String.format("Alarm Definition [%s]: " +
							"type=%s dimension=%s entity=%s metric=%s(%s) %s %.2f %ds (%s, %s)",
					name, eventType.name(), dimension.name(), prettyEntityId != null ? prettyEntityId : entityId,
					metric, aggrFunc.name(), operator.name(), threshold, (breachDuration / 1000),
					severity.name(), repeat.name());
		} else {
			return String.format("Alarm Definition [%s]: type=%s dimension=%s entity=%s (%s)",
					name, eventType.name(), dimension.name(), prettyEntityId != null ? prettyEntityId : entityId,
					severity.name());
		}
	}
	
	/**
	 * A null collection leaves the tag unchanged; otherwise each definition becomes its own
	 * AlarmDef child.
	 */
	public static void encode(final Tag tag, final Collection<AlarmDef> alarmDefs) {
		if (alarmDefs == null) {
			return;
		}
		for (AlarmDef def : alarmDefs) {
			tag.addChild(def.toTag());
		}
	}

	/**
	 * Every child is parsed as an AlarmDef whatever its tag name, and the first child that fails
	 * aborts the whole decode. A null or childless tag yields an empty set.
	 */
	public static Collection<AlarmDef> decode(final Tag tag) throws XmlException {
		// AlarmDef does not override equals or hashCode, so definitions with identical attributes
		// stay separate entries, in unspecified order.
		Collection<AlarmDef> result = new HashSet<>();
		if (tag == null || (! tag.hasChildren())) {
			return result;
		}
		for (Iterator<Tag> iter = tag.children(); iter.hasNext();) {
			result.add(new AlarmDef(iter.next()));
		}
		return result;
	}
}
