/*
 * Supplies TagImpl objects for the TagFactory API, either created from a tag name or parsed from
 * XML text.
 */
package com.bridarix.impl.xml;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

public class TagFactoryImpl extends TagFactory {

    @Override
    public Tag createFromName(String name) {
        return new TagImpl(name);
    }

    @Override
    public Tag createFromValue(String value) throws XmlException {
        TagImpl tag = new TagImpl();
        tag.parse(value);
        return tag;
    }
}
