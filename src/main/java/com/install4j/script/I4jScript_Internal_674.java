/*
 * Returns true exactly when the context variable "updateDescriptorEntry" holds a non-null value.
 */
package com.install4j.script;

import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_674 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(com.install4j.api.context.InstallerContext context) throws Exception {
		if (context.getVariable("updateDescriptorEntry") != null) return true;
		else return false;
	}

	protected Object evaluate(Object[] args) throws Exception {
		// Only args[0] is read, so the array needs just one element and the InstallAction is never
		// cast.
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0]));
	}
}
