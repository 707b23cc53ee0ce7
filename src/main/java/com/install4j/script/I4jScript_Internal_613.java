/*
 * Reports whether the environment counts as headless. It is true when the java.awt.headless system
 * property is true, and otherwise only on Linux or SunOS when no DISPLAY environment variable
 * exists.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_613 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
    // Boolean.getBoolean yields true only for the property value "true", ignoring case; an unset
    // property or any other value yields false and falls through to the OS check.
    Boolean headless = Boolean.getBoolean("java.awt.headless");
    if (!headless) {
      String osName = System.getProperty("os.name");
      // Example: os.name "Linux" with DISPLAY unset gives true; DISPLAY set, or any other OS name,
      // gives false.
      headless = ("Linux".equalsIgnoreCase(osName) || "SunOS".equalsIgnoreCase(osName)) && System.getenv("DISPLAY") == null;
    }
    return headless;
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1]));
  }
}
