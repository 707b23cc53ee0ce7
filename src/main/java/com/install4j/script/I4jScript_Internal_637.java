/*
 * Action script that returns the new version from the UpdateDescriptorEntry held in the
 * updateDescriptorEntry variable.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_637 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private Object eval(InstallerContext context, InstallAction action) throws Exception {
    // An unset variable throws NullPointerException, the case that the non-null check in
    // I4jScript_Internal_636 detects; a value of another type throws ClassCastException.
    return ((UpdateDescriptorEntry) context.getVariable("updateDescriptorEntry")).getNewVersion(); 
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
  }
}
