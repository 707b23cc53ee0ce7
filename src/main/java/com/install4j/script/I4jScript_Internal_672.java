/*
 * Decides whether the installation directory sits on a writable file store and the platform and
 * packaging combination allows the step.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.nio.file.Files;

public class I4jScript_Internal_672 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
		// Both parts must hold: the store is not read-only, and the OS is macOS, or Windows or
		// Linux when not run from an archive; getFileStore throws IOException when the directory
		// can't be resolved.
		return (!Files.getFileStore(context.getInstallationDirectory().toPath()).isReadOnly() && ((Util.isWindows() && !Util.isArchive()) || Util.isMacOS() || (Util.isLinux() && !Util.isArchive())));
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0], (com.install4j.api.actions.InstallAction)args[1]));
	}
}
