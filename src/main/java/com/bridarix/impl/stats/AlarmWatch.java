/*
 * Tracks one alarm definition against one entity by counting consecutive breaching samples. The
 * first breaching sample opens a window as long as the definition's breach duration, and a later
 * breaching sample after that window records its value and signals. A non-breaching sample clears
 * the count, the window and the signal time. The state is written to and read from tags.
 */
package com.bridarix.impl.stats;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.util.Locale;

public class AlarmWatch extends Alarm {

	/**
	 * -1 means no breach is in progress, and 0 marks the first breaching sample.
	 */
	int breachCnt = -1;
	long breachEnd = 0;
	double breachValue;

	public AlarmWatch(AlarmDef def, String entityId) {
		super(def, entityId);
		Preconditions.checkArgument(!StringUtils.isBlank(entityId), "empty entityId for %s", this);
    }

	public AlarmWatch(Tag t) throws XmlException {
		super(t, new AlarmDef(t.findChild("AlarmDefinition")));
		this.breachValue = Double.parseDouble(t.getAttribute("breachValue", "0"));
		this.breachEnd = t.getLongAttribute("breachEnd", 0);
		this.breachCnt = t.getIntAttribute("breachCnt", -1);
	}

	/**
	 * Requires other to have signaled. Reset starts the copy fresh and Continue carries the count
	 * over. breachEnd starts at 0, so with Continue the next breaching sample signals at once.
	 */
	public AlarmWatch(final AlarmWatch other) {
		this(other.getDef(), other.getEntity());
		Preconditions.checkArgument(other.getSignalTime()>NO_SIG_TS, "AlarmWatch not signaled %s", other);

		if (def.getRepeat() == AlarmDef.Repeat.Reset) {
			breachCnt = -1;
        } else {
			breachCnt = other.getBreachCount();
        }
	}

	public Tag toTag() {
		Tag tag = TagFactory.createTag("AlarmWatch");
		encode(tag);
		return tag;
	}

	@Override
	public void encode(final Tag tag) {
		super.encode(tag);
		// Locale.ROOT keeps the '.' decimal point that parseDouble expects when reading it back;
		// the stored value is rounded to two decimals.
		tag.addAttribute("breachValue", String.format(Locale.ROOT, "%.2f", breachValue));
		tag.addAttribute("breachEnd", breachEnd);
		tag.addAttribute("breachCnt", breachCnt);
	}

	/**
	 * With GE 80 and a 10000 ms duration: 85 at time t sets cnt 0 and breachEnd t+10000. Then 90
	 * at t+5000 gives cnt 1 and false, and 88 at t+11000 signals and returns true. Every later
	 * breaching sample also returns true.
	 */
	public boolean evalBreach(final Double value) {
		if (value == null) {  // No sample to evaluate
            return false;
        }

		if (op(value)) {
			breachCnt++;
			if (breachCnt != 0) {
                return evalEnd(System.currentTimeMillis(), value);
            } else {
                breachEnd = System.currentTimeMillis() + def.getBreachDuration();
            }
		} else {
			breachCnt = -1;
			signalTime = NO_SIG_TS;
			breachEnd = 0;
		}

		return false;
	}

	boolean op(final Double value) {
		AlarmDef.Operator op = def.getOperator();
		final double threshold = def.getThresold();
		
		if (op == AlarmDef.Operator.EQ) {
			return eq(value);
		} else if (op == AlarmDef.Operator.GT) {
			// Values within 0.0001 of the threshold count as equal, so with threshold 80 a value
			// of 80.00005 fails GT but passes GE.
			return !eq(value) && value > threshold;
		} else if (op == AlarmDef.Operator.GE) {
			return eq(value) || value > threshold;
		} else if (op == AlarmDef.Operator.LT) {
			return !eq(value) && value < threshold;
		} else if (op == AlarmDef.Operator.LE) {
			return eq(value) || value < threshold;
		} else if (op == AlarmDef.Operator.NE) {
			return !eq(value);
		} else {
			throw new IllegalStateException(def.getName() + ": unknown operator " + op.name());
		}
	}

	boolean eq(final double value) {
		return equals(value, def.getThresold(), 0.0001f);
	}

	public boolean evalBreach(final IAverage value) {
		if (value == null) {  // No sample to evaluate
            return false;
        }
        return evalBreach(Double.valueOf(avgFunc(value)));
	}

	/**
	 * Only Sum and Average are accepted, so IAverage samples suit only Database and Domain
	 * definitions.
	 */
	double avgFunc(final IAverage value) {
		if (def.getAggrFunc() == AlarmDef.AggrFunc.Average) {
			return value.getAvg();
        } else if (def.getAggrFunc() == AlarmDef.AggrFunc.Sum) {
			return value.getSum();
        } else {
			throw new IllegalStateException(def.getName() + ": illegal function AggrFunc.None");
		}
	}

	boolean evalEnd(final long now, final Double value) {
		if (now > breachEnd) {
			breachValue = value;
			signal(now);
			return true;
        }
        return false;
	}

	public boolean isBreach() {
        return (signalTime>NO_SIG_TS && breachCnt>0);
	}

	public double getBreachValue() {
		return breachValue;
	}

	public int getBreachCount() {
		return breachCnt;
	}

	public long getBreachEnd() {
		return breachEnd;
	}
	
	public String toString() {
		return signalTime > NO_SIG_TS
                ? String.format("AlarmWatch breach %.2f cnt=%d id=%s entity=[%s] def=[%s]",
                        breachValue, breachCnt, id, entityId, def)
                : String.format("AlarmWatch id=%s entity=[%s] def=[%s]",
                                id, entityId, def);
	}

	// Floating point comparison within a tolerance; NaN equals NaN

	static boolean equals(final double x, final double y, final double eps) {
		return equals(x, y) || fastAbs(y - x) <= eps;
	}

	static boolean equals(final double x, final double y) {
		return (Double.isNaN(x) && Double.isNaN(y)) || x == y;
	}

	static double fastAbs(final double x) {
		// Also turns -0.0 into 0.0.
		return x < 0 ? -x : (x == 0 ? 0.0 : x);
	}
}
