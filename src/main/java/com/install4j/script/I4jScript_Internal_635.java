/*
 * Action script that returns the possible update entry from the UpdateDescriptor stored in the
 * installer variable updateDescriptor.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_635 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private Object eval(InstallerContext context, InstallAction action) throws Exception {
    // Throws NullPointerException if updateDescriptor is unset, and ClassCastException if it holds
    // another type.
    return ((UpdateDescriptor) context.getVariable("updateDescriptor")).getPossibleUpdateEntry(); 
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
  }
}
