/*
 * Creates an instance of a class named at runtime by reflection, after checking that it has the
 * expected type. The class is looked up first with the loader set through setCustomClassLoader (or
 * the default loader), then under the plugin package prefix, then in a loader built once from the
 * readable jars below the plugin/agent directory. A public constructor is then chosen by matching
 * its parameter types to the runtime classes of the given arguments. Both loader fields are
 * static, so every caller shares them.
 */
package com.bridarix.impl.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

public class LoaderUtil {
    private static final String PLUGIN_PACKAGE_NAME = "com.bridarix.agent.plugin.";
    private static ClassLoader jarLoader = null;
    private static ClassLoader customLoader = null;

    public static void setCustomClassLoader(ClassLoader loader) {
        customLoader = loader;
    }

    public static <T> T getInstance(String className, Class<T> interfaceType, Object... params) {
        Class<?> c = null;
        try {
            c = (customLoader != null) ? Class.forName(className, true, customLoader) : Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // try agent plugin directory
            try {
                // The second lookup adds the prefix, so "Foo" becomes
                // "com.bridarix.agent.plugin.Foo". It goes through the default loader, not the
                // custom one.
                c = Class.forName(PLUGIN_PACKAGE_NAME + className);
            } catch (ClassNotFoundException ignored) {
                // no worries - must be a custom class
                synchronized (LoaderUtil.class) {
                    if (jarLoader == null) {
                        jarLoader = setupJarLoader();
                    }
                }
                try {
                    c = Class.forName(className, true, jarLoader);
                } catch (ClassNotFoundException ccnfe) {
                    // A name that none of the three lookups can find is reported as an
                    // IllegalArgumentException, not as a ClassNotFoundException.
                    throw new IllegalArgumentException(
                            "Unknown class: " + className);
                }
            }
        }
        if (!interfaceType.isAssignableFrom(c)) {
            throw new IllegalArgumentException("Class is not of specified type");
        }
        Class<?>[] classes = new Class<?>[params.length];
        int i = 0;
        // Parameter types come from the arguments' runtime classes. A constructor that declares a
        // primitive such as int therefore never matches, because int.class is not assignable from
        // Integer.
        for (Object o : params) {
            classes[i++] = o.getClass();
        }
        Constructor<?>[] constructors = c.getConstructors();
        // The first public constructor with the same parameter count and each parameter assignable
        // wins. getConstructors has no fixed order, so with overlapping overloads the choice is
        // not fixed.
        for (Constructor<?> constructor : constructors) {
            Class<?>[] types = constructor.getParameterTypes();

            if (types.length == classes.length) {
                boolean matches = true;

                for (i = 0; i < types.length; ++i) {
                    if (!types[i].isAssignableFrom(classes[i])) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    try {
                        return interfaceType.cast(constructor
                                .newInstance(params));
                    } catch (Exception e) {
                        throw new IllegalArgumentException(
                                "Cannot construct instance: " + e.getMessage(),
                                e);
                    }
                }
            }
        }

        throw new IllegalArgumentException("No valid constructor available");
    }

    private static ClassLoader setupJarLoader() {
        URL[] urls = {};
        // The search directory is plugin/agent under the parent of the directory that Env reports
        // for this class.
        File parent = Env.getContainingDirectory(LoaderUtil.class).getParentFile();
        File pluginDir = new File(parent, "plugin");
        File agentPluginDir = new File(pluginDir, "agent");
        // If the directory is missing or unreadable, the loader gets no URLs of its own.
        if (agentPluginDir.exists() && agentPluginDir.isDirectory() && agentPluginDir.canRead()) {
            Set<URL> jarSet = new HashSet<URL>();
            gatherURLs(agentPluginDir, jarSet);
            urls = jarSet.toArray(urls);
        }
        return URLClassLoader.newInstance(urls);
    }

    private static void gatherURLs(File dir, Set<URL> urls) {
        // The method recurses into readable subdirectories. The set drops a jar that is reached
        // twice.
        for (File file : dir.listFiles()) {
            if (file.isDirectory() && file.canRead()) {
                gatherURLs(file, urls);
            } else if (file.getName().endsWith(".jar") && file.canRead()) {
                try {
                    urls.add(file.toURI().toURL());
                } catch (MalformedURLException e) {
                    // Should never happen
                }
            }
        }
    }
}
