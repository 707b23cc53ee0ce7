/*
 * Screen script that hides the Next and Previous buttons and then moves the wizard forward by one
 * screen, so the user does not navigate past this screen by hand.
 */
package com.install4j.script;

import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_634 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private void eval(InstallerContext context, InstallerScreen screen, FormEnvironment env) throws Exception {
    // The buttons are hidden before goForward is called, so they are already invisible when the
    // wizard advances.
    context.getWizardContext().setControlButtonVisible(ControlButtonType.NEXT, false); 
    context.getWizardContext().setControlButtonVisible(ControlButtonType.PREVIOUS, false); 
    context.goForward(1, true, true); 
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    eval((InstallerContext) args[0], (InstallerScreen) args[1], (FormEnvironment) args[2]);
    // eval produces no value, so evaluate returns null.
    return null;
  }
}
