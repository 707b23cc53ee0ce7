/*
 * Holds an immutable template of name, version, summary, options text and requirements text, and
 * converts it to and from a Template tag. encode writes the name as an attribute and adds Version
 * only when it is not UNKNOWN_TEMPLATE_VERSION. It writes each text child only when its value is
 * non-null. TemplateTagDecoder reverses this: a missing Version reads as UNKNOWN_TEMPLATE_VERSION
 * (-1) and a missing child reads as null, so a decoded tag keeps those values.
 */
package com.bridarix.impl.descriptions;

import com.bridarix.descriptions.Template;
import com.bridarix.impl.Constants;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

public class TemplateImpl implements Template {
    
    public static final String TEMPLATE_TAG_NAME = "Template";
    public static final String TEMPLATE_NAME_ATTR_NAME = "TemplateName";
    public static final String VERSION_ATTR_NAME = "Version";
    public static final String SUMMARY_TAG_NAME = "Summary";
    public static final String OPTIONS_TAG_NAME = "Options";
    public static final String REQUIREMENTS_TAG_NAME = "Requirements";

    private final String name;
    private final int version;
    private final String summary;
    private final String options;
    private final String requirements;
    
    /**
     * The version is UNKNOWN, so encode omits the Version attribute. Summary, options and
     * requirements are non-null, so all three children are written.
     */
    public static Template getUnmanagedTemplate() {
        return new TemplateImpl(Constants.UNMANAGED_TEMPLATE, Constants.UNKNOWN_TEMPLATE_VERSION, "", "{}", "[]");
    }
    
    public static Template decode(Tag templateTag) throws XmlException {
        return new TemplateTagDecoder(templateTag).decode();
    }

    /**
     * Takes any Template, not only TemplateImpl. A version of -1 writes no Version attribute, and
     * decoding then gives -1 again through the default in getVersion.
     */
    public static Tag encode(Template template) {
        Tag templateTag = TagFactory.createTag(TEMPLATE_TAG_NAME);
        templateTag.addAttribute(TemplateImpl.TEMPLATE_NAME_ATTR_NAME, template.getName());
        if (template.getVersion() != Constants.UNKNOWN_TEMPLATE_VERSION) {
            templateTag.addAttribute(TemplateImpl.VERSION_ATTR_NAME, template.getVersion());
        }
        if (template.getSummary() != null) {
            templateTag.addChild(TemplateImpl.SUMMARY_TAG_NAME).setText(template.getSummary());
        }
        if (template.getOptions() != null) {
            templateTag.addChild(TemplateImpl.OPTIONS_TAG_NAME).setText(template.getOptions());
        }
        if (template.getRequirements() != null) {
            templateTag.addChild(TemplateImpl.REQUIREMENTS_TAG_NAME).setText(template.getRequirements());
        }
        return templateTag;
    }
    
    /**
     * No values are validated. A null summary, options or requirements is allowed and is simply
     * not encoded.
     */
    public TemplateImpl(String name, int version, String summary, String options, String requirements) {
        this.name = name;
        this.version = version;
        this.summary = summary;
        this.options = options;
        this.requirements = requirements;
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getOptions() {
        return options;
    }

    @Override
    public String getRequirements() {
        return requirements;
    }

    @Override
    public String toString() {
        return String.format("Template[name=%s, version=%s, summary=%s, options=%s, requirements=%s]", name, version, summary, options, requirements);
    }

    public static class TemplateTagDecoder {
        
        private final Tag templateTag;

        public TemplateTagDecoder(Tag templateTag) {
            this(templateTag, false);
        }

        /**
         * With checkName true the tag must be named Template. The one-argument constructor accepts
         * a tag of any name.
         */
        public TemplateTagDecoder(Tag templateTag, boolean checkName) {
            Preconditions.checkArgument(!checkName || templateTag.isNamed(TEMPLATE_TAG_NAME), "Invalid template tag: " + templateTag);
            this.templateTag = templateTag;
        }

        public Template decode() throws XmlException {
            return new TemplateImpl(
                    getName(),
                    getVersion(),
                    getSummary(),
                    getOptions(),
                    getRequirements());
        }

        public String getName() throws XmlException {
            return templateTag.getAttribute(TEMPLATE_NAME_ATTR_NAME);
        }
        
        public int getVersion() {
            // A missing Version attribute falls back to UNKNOWN_TEMPLATE_VERSION, the same value
            // encode leaves out.
            return templateTag.getIntAttribute(VERSION_ATTR_NAME, Constants.UNKNOWN_TEMPLATE_VERSION);
        }

        public String getSummary() {
            return getChildText(templateTag, SUMMARY_TAG_NAME);
        }

        public String getOptions() {
            return getChildText(templateTag, OPTIONS_TAG_NAME);
        }

        public String getRequirements() {
            return getChildText(templateTag, REQUIREMENTS_TAG_NAME);
        }

        private static String getChildText(Tag tag, String tagName) {
            Tag child = tag.findChild(tagName);
            // encode() omits children whose value is null
            return child != null ? child.getText() : null;
        }
    }
}
