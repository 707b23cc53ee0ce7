/*
 * Console-mode uninstaller confirmation that asks a yes/no question and returns the user's answer
 * as the boolean result.
 */
package com.install4j.script;

import com.install4j.api.context.UninstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_632 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(UninstallerContext context, FormComponent component, FormEnvironment env, Console console) throws Exception {
    // The question is the ConfirmUninstall message filled in with the application name; any
    // exception from the console propagates out of evaluate instead of yielding a result.
    return console.askYesNo(context.getMessage("ConfirmUninstall", context.getApplicationName()), true);
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    // Elements are cast positionally as UninstallerContext, component, environment and Console; a
    // wrong type throws ClassCastException.
    return PrimitiveWrapper.wrap(eval((UninstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (Console) args[3]));
  }
}
