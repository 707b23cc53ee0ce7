package com.bridarix.impl.util;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Facts about the environment the code runs in.
 */
public class Env {

    private Env() {
    }

    /**
     * Returns the directory holding the code of the class: the directory of its jar, or the class
     * directory itself when it is loaded from one.
     */
    public static File getContainingDirectory(Class<?> klass) {
        CodeSource source = klass.getProtectionDomain().getCodeSource();
        // A class can have no code source, in which case there is no directory to report.
        if (source == null || source.getLocation() == null) {
            throw new IllegalStateException("No code source for " + klass.getName());
        }
        File location;
        try {
            // Going through a URI decodes escapes such as %20 in the path.
            location = new File(source.getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Bad code source for " + klass.getName(), e);
        }
        // A jar location is a file, so its parent is returned. A class directory is returned as
        // is.
        return location.isDirectory() ? location : location.getParentFile();
    }
}
