/*
 * Hands out Tags through one factory that is created lazily, by reflection, from a fixed class
 * name. The static createTag and parseTag go through getInstance to the abstract createFromName
 * and createFromValue that a subclass supplies.
 */
package com.bridarix.xml;

public abstract class TagFactory {
    private static final String DEFAULT_FACTORY_CLASS = "com.bridarix.impl.xml.TagFactoryImpl";

    private static TagFactory defaultInstance = null;

    public static final TagFactory getInstance() {
        if (defaultInstance != null) {
            return defaultInstance;
        }

        // The check is repeated under the lock so that two threads that both saw null do not each
        // create a factory.
        synchronized (TagFactory.class) {
            if (defaultInstance != null) {
                return defaultInstance;
            }

            defaultInstance = getInstance(DEFAULT_FACTORY_CLASS);
            return defaultInstance;
        }
    }

    /**
     * Turns each reflective failure into an IllegalStateException, so getInstance throws no
     * checked exception.
     */
    private static final TagFactory getInstance(String name) {
        try {
            Class<?> klass = Class.forName(name);
            // newInstance calls the no-argument constructor, and a class that is not a TagFactory
            // fails this cast.
            return (TagFactory) klass.newInstance();
        } catch (ClassNotFoundException cnfe) {
            throw new IllegalStateException("No such factory: " + name, cnfe);
        } catch (InstantiationException ie) {
            throw new IllegalStateException("Could not create factory: " + name, ie);
        } catch (IllegalAccessException iae) {
            throw new IllegalStateException("Could not access factory: " + name, iae);
        }
    }

    public static final Tag createTag(String name) {
        return getInstance().createFromName(name);
    }

    public abstract Tag createFromName(String name);

    public static final Tag parseTag(String str)
            throws XmlException {
        return getInstance().createFromValue(str);
    }

    public abstract Tag createFromValue(String str)
            throws XmlException;
}
