/*
 * Tests whether the path held in the context variable "updaterStagingDir" exists on disk, as
 * either a file or a directory.
 */
package com.install4j.script;

import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_681 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
		// The cast requires a String; if the variable is unset, new File(null) throws
		// NullPointerException.
		return new File((java.lang.String)context.getVariable("updaterStagingDir")).exists();
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0], (com.install4j.api.actions.InstallAction)args[1]));
	}
}
