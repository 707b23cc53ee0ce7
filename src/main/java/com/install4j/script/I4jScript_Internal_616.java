/*
 * Screen condition that negates the sys.confirmedUpdateInstallation variable read as a boolean: it
 * is true when the variable reads false, and false when it reads true.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_616 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
    return (!context.getBooleanVariable("sys.confirmedUpdateInstallation"));
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    // args[0] must be the InstallerContext and args[1] the InstallerScreen; otherwise the casts
    // throw ClassCastException.
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1]));
  }
}
