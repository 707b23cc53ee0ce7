/*
 * Action condition that passes through the installer variable addToDockAction as a boolean, so the
 * action's condition follows that variable's value directly.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_624 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(InstallerContext context, InstallAction action) throws Exception {
    return context.getBooleanVariable("addToDockAction");
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    // The context is expected at index 0 and the action at index 1; a mismatch throws
    // ClassCastException.
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
  }
}
