/*
 * Filters entries relative to a base directory: top-level entries pass only when they resolve to
 * real .app directories, while nested entries always pass.
 */
package com.install4j.script;

import com.install4j.api.unix.UnixFileSystem;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_682 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action, java.io.File file, java.io.File baseDir) throws Exception {
		File destFile = new File(baseDir, file.getPath());
		// A top-level entry (no parent) is rejected if its name lacks .app, the destination isn't
		// a directory, or UnixFileSystem reports a link; short-circuiting means the link check
		// runs only last. E.g. a real Foo.app folder gives true, Foo.app/Contents always true.
		if (file.getParent() == null && (!file.getName().endsWith(".app") || !destFile.isDirectory() || UnixFileSystem.getFileInformation(destFile).isLink())) {
			return false;
		} else {
			return true;
		}
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0], (com.install4j.api.actions.InstallAction)args[1], (java.io.File)args[2], (java.io.File)args[3]));
	}
}
