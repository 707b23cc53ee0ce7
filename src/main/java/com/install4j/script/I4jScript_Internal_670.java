/*
 * Yields a launcher option string that forwards a JVM system property, or an empty string when
 * that property is not set.
 */
package com.install4j.script;

import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_670 extends Script {
	private static final long serialVersionUID = 1L;

	private Object eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case; otherwise the result is the empty string, not null.
		return Boolean.getBoolean("dbvis.ignoreWorkspaceLock") ? "-J-Ddbvis.ignoreWorkspaceLock=true" : "";
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0], (com.install4j.api.actions.InstallAction)args[1]));
	}
}
