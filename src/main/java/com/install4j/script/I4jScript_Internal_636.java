/*
 * Condition that is true exactly when the installer variable updateDescriptorEntry is set to a
 * non-null value.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_636 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(InstallerContext context) throws Exception {
    // Only presence is tested, not the value's type, so any non-null object counts.
    if (context.getVariable("updateDescriptorEntry") != null) {
      return true;
    }
    return false;
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0]));
  }
}
