/*
 * Looks up the update descriptor held in the context variable "updateDescriptor" and returns its
 * entry for the current media file.
 */
package com.install4j.script;

import com.install4j.api.update.UpdateDescriptor;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_673 extends Script {
	private static final long serialVersionUID = 1L;

	private Object eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
		// The cast throws ClassCastException if the variable holds another type, and an unset
		// variable makes the method call throw NullPointerException.
		return ((UpdateDescriptor)context.getVariable("updateDescriptor")).getEntryForCurrentMediaFileId();
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0], (com.install4j.api.actions.InstallAction)args[1]));
	}
}
