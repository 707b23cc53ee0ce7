/*
 * Evaluates to true when the update entry in "updateDescriptorEntry" is an archive.
 */
package com.install4j.script;

import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_679 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(com.install4j.api.context.InstallerContext context) throws Exception {
		// An unset variable makes this call throw NullPointerException rather than return false.
		return ((UpdateDescriptorEntry)context.getVariable("updateDescriptorEntry")).isArchive();
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0]));
	}
}
