/*
 * Action condition that returns the installer variable sys.confirmedUpdateInstallation read as a
 * boolean, so it holds exactly when that variable reads as true.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_610 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(InstallerContext context, InstallAction action) throws Exception {
    return (context.getBooleanVariable("sys.confirmedUpdateInstallation"));
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    // args[0] must be the InstallerContext and args[1] the InstallAction; otherwise the casts
    // throw ClassCastException.
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
  }
}
