/*
 * Uninstaller action condition that is true when the installation directory from the uninstaller
 * context is not writable, by negating Util.isDirectoryWritable.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_630 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(UninstallerContext context, UninstallAction action) throws Exception {
    return !Util.isDirectoryWritable(context.getInstallationDirectory());
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    // args[0] must be an UninstallerContext and args[1] an UninstallAction; installer-side types
    // would throw ClassCastException here.
    return PrimitiveWrapper.wrap(eval((UninstallerContext) args[0], (UninstallAction) args[1]));
  }
}
