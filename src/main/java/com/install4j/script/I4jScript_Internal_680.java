/*
 * Derives a working directory path by appending "_dir" to the "updaterDownloadFile" variable,
 * creates it, and returns the path.
 */
package com.install4j.script;

import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_680 extends Script {
	private static final long serialVersionUID = 1L;

	private Object eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
		String tempDir = context.getVariable("updaterDownloadFile") + "_dir";
		// mkdirs also creates missing parents; its result is ignored, so an existing directory or
		// a failed creation still returns the path, e.g. /x/app.dmg gives /x/app.dmg_dir.
		new File(tempDir).mkdirs();
		return tempDir;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0], (com.install4j.api.actions.InstallAction)args[1]));
	}
}
