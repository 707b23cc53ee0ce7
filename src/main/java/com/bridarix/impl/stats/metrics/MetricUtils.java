/*
 * Classifies metric names by prefix, handling "P-" and "OS-" names locally and delegating all
 * other names to MonitorCpp.
 */
package com.bridarix.impl.stats.metrics;

public class MetricUtils {
	public enum Type {
		count, msec, percent, identifier, delta
	};

	public static boolean isDeclaredAsCounter( String metric ) {
		if (metric.startsWith("OS-") || metric.startsWith("P-"))
			return true;
		return MonitorCpp.isDeclaredAsCounter(metric);
	}
	
	public static Type type(String name) {
		if( name.startsWith("P-"))
			return Type.percent;
		// For example, "OS-cpu-percent" is a percent, and other "OS-" names are counts.
		if( name.startsWith("OS-"))
			return name.endsWith("percent")?Type.percent:Type.count;
		return MonitorCpp.schema.get(name);
	}
}
