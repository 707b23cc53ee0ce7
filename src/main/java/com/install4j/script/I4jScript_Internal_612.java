/*
 * Console-mode prompt that shows an OK/Cancel question and returns the user's answer as the
 * script's boolean result, so the outcome depends entirely on what the user chooses.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_612 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(InstallerContext context, FormComponent component, FormEnvironment env, Console console) throws Exception {
    // The question text is the ConsoleWelcomeLabel message filled in with the application name;
    // any exception from the console propagates out of evaluate.
    return console.askOkCancel(context.getMessage("ConsoleWelcomeLabel", context.getApplicationName()), true);
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (Console) args[3]));
  }
}
