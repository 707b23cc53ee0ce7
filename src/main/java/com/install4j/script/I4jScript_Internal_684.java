/*
 * Filters entries like a path filter using caller-supplied flags: top-level entries pass only as
 * .app directories, while nested entries always pass.
 */
package com.install4j.script;

import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_684 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action, java.io.File file, boolean isDirectory, boolean isLink) throws Exception {
		// A top-level entry passes only if its name ends with .app and isDirectory is true; any
		// entry with a parent passes, e.g. Foo.app/Contents/Info.plist.
		if (file.getParent() == null && (!file.getName().endsWith(".app") || !isDirectory)) {
			return false;
		} else {
			return true;
		}
	}

	protected Object evaluate(Object[] args) throws Exception {
		// args[3] and args[4] must be Boolean objects; unboxing a null element throws
		// NullPointerException.
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0], (com.install4j.api.actions.InstallAction)args[1], (java.io.File)args[2], ((Boolean)args[3]).booleanValue(), ((Boolean)args[4]).booleanValue()));
	}
}
