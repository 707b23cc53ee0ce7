/*
 * Text-area form component condition that yields true in any run not in console mode and false in
 * console mode, by negating context.isConsole().
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JTextArea;

public class I4jScript_Internal_619 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private boolean eval(InstallerContext context, FormComponent component, FormEnvironment env, JTextArea textArea) throws Exception {
    return !context.isConsole();
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    // Elements are read positionally as context, component, environment and text area; a wrong
    // type throws ClassCastException, and a short array throws ArrayIndexOutOfBoundsException.
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (JTextArea) args[3]));
  }
}
