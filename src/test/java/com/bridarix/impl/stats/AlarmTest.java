/*
 * Checks alarm definitions, signalled alarms and alarm watches. Definitions and alarms are encoded
 * to XML and decoded again, and watches are checked as they evaluate values against a threshold of
 * 80.0. A watch keeps a breach count, a breach value and a signal time, and these survive a round
 * trip through its tag and through the copy constructor. A non-breaching evaluation resets them to
 * -1. The test also covers the comparison operators, aggregation and the rules that reject invalid
 * definitions.
 */
package com.bridarix.impl.stats;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.impl.stats.AlarmDef.AggrFunc;
import com.bridarix.impl.stats.AlarmDef.AlarmAction;
import com.bridarix.impl.stats.AlarmDef.Dimension;
import com.bridarix.impl.stats.AlarmDef.EventType;
import com.bridarix.impl.stats.AlarmDef.Operator;
import com.bridarix.impl.stats.AlarmDef.Repeat;
import com.bridarix.impl.stats.AlarmDef.Severity;
import com.bridarix.impl.stats.AlarmDef.StatFunc;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class AlarmTest {

    /**
     * Builds a stat alert on "Load" for entity db1 with threshold 80.0, varying only the operator,
     * dimension, aggregation and repeat; some combinations throw at construction (see
     * rejectsInvalidDefinitions).
     */
    private static AlarmDef statDef(Operator op, Dimension dimension, AggrFunc func, Repeat repeat) {
        return new AlarmDef("HighLoad", "load too high", Severity.Warning, EventType.StatAlert, "Load", func,
                dimension, "db1", StatFunc.last, 0, TimeUnit.SECONDS, op, 80.0, 0, TimeUnit.SECONDS,
                AlarmAction.NotifyEvent, repeat);
    }

    private static Tag reparse(Tag tag) throws XmlException {
        return TagFactory.parseTag(tag.toString());
    }

    @Test
    void alarmsRoundTripAndWatchSignalsAfterBreach() throws Exception {
        AlarmDef def = statDef(Operator.GT, Dimension.Database, AggrFunc.Average, Repeat.Continue);
        Tag defs = TagFactory.createTag("AlarmDefs");
        AlarmDef.encode(defs, List.of(def, new AlarmDef("Left", null, Severity.Info, EventType.NodeLeft,
                Dimension.Node, "", AlarmAction.LogOnly)));
        Collection<AlarmDef> decoded = AlarmDef.decode(reparse(defs));
        assertEquals(2, decoded.size());
        for (AlarmDef d : decoded) {
            // A non-stat definition whose entity is "" prints entity=*.
            assertEquals(d.isStat() ? def.toString() : "Alarm Definition [Left]: type=NodeLeft dimension=Node entity=* (Info)",
                    d.toString());
        }

        // A signalled alarm keeps its user data and gets a signal time above 0, and asAlarm
        // rebuilds it from its tag.
        Alarm alarm = Alarm.asAlarm(reparse(new Alarm(def, "db1").signal("note").toTag()));
        assertEquals("note", alarm.getUserData());
        assertTrue(alarm.isSame(def) && alarm.getSignalTime() > 0);

        AlarmWatch watch = new AlarmWatch(def, "db1");
        assertFalse(watch.evalBreach(90.0));
        Thread.sleep(5);
        // Under GT, the IAverage of 85.0 is above the threshold of 80.0, so this evaluation counts
        // as a breach.
        assertTrue(watch.evalBreach(average(85.0)));
        assertTrue(watch.isBreach());
        // The restored watch equals the original and keeps breach count 1 and breach value 85.0.
        AlarmWatch restored = (AlarmWatch) Alarm.asAlarm(reparse(watch.toTag()));
        assertEquals(watch, restored);
        assertEquals(1, restored.getBreachCount());
        assertEquals(85.0, restored.getBreachValue());
        Locale locale = Locale.getDefault();
        // The German locale writes numbers with a decimal comma, so decoding under it checks that
        // the breach value is still read back as 85.0.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(85.0, ((AlarmWatch) Alarm.asAlarm(reparse(watch.toTag()))).getBreachValue());
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(1, new AlarmWatch(restored).getBreachCount());
        // Here the plain value is not taken as a breach, and the watch resets: breach count and
        // signal time both become -1.
        assertFalse(restored.evalBreach(80.00001));
        assertEquals(-1, restored.getBreachCount());
        assertEquals(-1, restored.getSignalTime());
    }

    @Test
    void operatorsAndAggregation() {
        // Against 80.0, the value 80.00001 passes GE and fails LT, and 79.0 passes NE.
        assertTrue(new AlarmWatch(statDef(Operator.GE, Dimension.Node, AggrFunc.None, Repeat.Reset), "n").op(80.00001));
        assertFalse(new AlarmWatch(statDef(Operator.LT, Dimension.Node, AggrFunc.None, Repeat.Reset), "n").op(80.00001));
        assertTrue(new AlarmWatch(statDef(Operator.NE, Dimension.Node, AggrFunc.None, Repeat.Reset), "n").op(79.0));
        // Sum aggregation takes getSum of the sample, which is 2 × 85.0 = 170.0.
        assertEquals(170.0, new AlarmWatch(statDef(Operator.GE, Dimension.Domain, AggrFunc.Sum, Repeat.Reset), "d")
                .avgFunc(average(85.0)));
        // A null value yields no breach rather than an exception.
        assertFalse(new AlarmWatch(statDef(Operator.GE, Dimension.Node, AggrFunc.None, Repeat.Reset), "n").evalBreach((Double) null));
    }

    @Test
    void rejectsInvalidDefinitions() {
        // Host dimension with Sum and Database dimension with None are both rejected at
        // construction.
        assertThrows(IllegalArgumentException.class, () -> statDef(Operator.GT, Dimension.Host, AggrFunc.Sum, Repeat.Reset));
        assertThrows(IllegalArgumentException.class, () -> statDef(Operator.GT, Dimension.Database, AggrFunc.None, Repeat.Reset));
        // A blank name is rejected.
        assertThrows(IllegalArgumentException.class, () -> new AlarmDef(" ", null, Severity.Info, EventType.NodeLeft,
                Dimension.Node, null, AlarmAction.LogOnly));
        AlarmDef def = statDef(Operator.GT, Dimension.Database, AggrFunc.Sum, Repeat.Reset);
        assertThrows(IllegalArgumentException.class, () -> new AlarmWatch(def, ""));
        assertThrows(IllegalArgumentException.class, () -> new AlarmWatch(new AlarmWatch(def, "db1")));
        // An unknown tag name is an IllegalStateException, while an Alarm tag whose definition
        // lacks required content is an XmlException.
        assertThrows(IllegalStateException.class, () -> Alarm.asAlarm(TagFactory.createTag("Other")));
        assertThrows(XmlException.class, () -> new Alarm(TagFactory.parseTag(
                "<Alarm id=\"1\"><AlarmDefinition name=\"a\"/></Alarm>")));
    }

    /**
     * Stub IAverage of two samples: the sum is 2 × avg, and max and avg2 both equal avg.
     */
    private static IAverage average(double avg) {
        return new IAverage() {
            public int getNum() { return 2; }
            public double getSum() { return 2 * avg; }
            public double getAvg() { return avg; }
            public double getMax() { return avg; }
            public double getAvg2() { return avg; }
        };
    }
}
