/*
 * Computes the download folder string for an action. It starts from a fixed placeholder string and
 * replaces it with the download-folder installer variable when that variable holds non-blank text.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_633 extends Script {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private Object eval(InstallerContext context, InstallAction action) throws Exception {
    // This default is kept whenever the override is missing or blank, and it is returned as the
    // literal text shown here.
    String productDownloadFolderString = "${installer:updaterDownloadDir}";
    // The cast throws ClassCastException if the variable holds a non-String value; an unset
    // variable yields null and keeps the default.
    String downloadFolderString = (String) context.getVariable("dbvisDownloadFolder");
    // Example: "  " trims to empty, so the default stays; "/opt/downloads" replaces it and is
    // returned untrimmed.
    if (downloadFolderString != null && !downloadFolderString.trim().isEmpty()) {
      productDownloadFolderString = downloadFolderString;
    }
    return productDownloadFolderString;
  }

  @Override
  protected Object evaluate(Object [] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
  }
}
