/*
 * Checkbox form component condition whose result depends only on the host OS. Util.isMacOS()
 * decides it, and the context, component, environment and checkbox do not affect the value.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JCheckBox;

public class I4jScript_Internal_620 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(InstallerContext context, FormComponent component, FormEnvironment env, JCheckBox checkBox) throws Exception {
    return Util.isMacOS();
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    // Casts run in the order context, component, environment, checkbox; any mismatch throws
    // ClassCastException before Util.isMacOS is reached.
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (JCheckBox) args[3]));
  }
}
