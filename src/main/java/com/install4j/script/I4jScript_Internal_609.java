/*
 * Condition script that answers whether the installer is running unattended. It reads the flag
 * straight from the context and hands it to PrimitiveWrapper.wrap, so the generic evaluate entry
 * point can return it as an Object.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_609 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(InstallerContext context) throws Exception {
    return (context.isUnattended());
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    // args[0] must be the InstallerContext; any other type makes the cast throw
    // ClassCastException.
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0]));
  }
}
