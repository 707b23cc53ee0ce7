package com.bridarix.impl.xml;

import com.bridarix.impl.util.Op;
import com.bridarix.xml.Attribute;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.util.Iterator;

public class TagImpl implements Tag {
    String          name;		// tag name
    TagImpl         children;	// first child for tags
    AttributeImpl   attributes;	// attributes for tags
    TagImpl         sibling;	// for tags at the same level, non-null
                                // for all but the last
    String          innerText;	// text contained in the tag
    String          outerText;	// text the follows this tag
    boolean         cdata;

    private static final String FALSE = "false";
    private static final String TRUE = "true";
    
    static String   escapes[] = new String[256];

    static {
        escapes['&'] = "&amp;";
        escapes['\''] = "&apos;";
        escapes['\"'] = "&quot;";
        escapes['<'] = "&lt;";
        escapes['>'] = "&gt;";
    }

    
    class Children implements Iterator<Tag> {
        TagImpl	    sibling;

        public Children(TagImpl itemIn) {
            sibling = itemIn.children;
        }

        public boolean hasNext() {
            return (sibling != null);
        }

        public Tag next() {
            Tag object;
            object = sibling;
            sibling = sibling.sibling;
            return object;
        }

        public void remove() {
            assert (false);
        }
    }

    class Attr implements Iterator<Attribute> {
        AttributeImpl	    nextAttribute;

        public Attr(TagImpl tagIn) {
            nextAttribute = tagIn.attributes;
        }

        public boolean hasNext() {
            return nextAttribute != null;
        }

        public Attribute next() {
            AttributeImpl object;
            object = nextAttribute;
            nextAttribute = object.sibling;
            return object;
        }

        public void remove() {
            assert (false);
        }
    }


	/**
	 * empty tag; likely to be filled in thru "parse"
	 */
	public TagImpl() {
	}
	
	/**
	 * Allocated a tag, used to fill in using addChild or addAttribute
	 * @param newName name of child tag
	 */
	public TagImpl(String newName) {
		name = newName;
	}
	
	public void parse(String tag) throws XmlException {
		Doc document = new Doc(tag);

		document.skipWhite();
		if (!document.match('<')) {
			throw new XmlException("expected xml tag, got " + document.getTail());
		}
		name = document.getToken();
		if (name.equals("?xml")) {
			parseAttributes(document);
			document.setDeclaration(attributes);
			attributes = null;
		} else if (!parseAttributes(document)) {
			parseChildren(document);
		}
	}

	public void parse(Doc document) throws XmlException {
		document.skipWhite();
		if (!document.match('<')) {
			throw new XmlException("expected xml tag, got: " + document.getTail());
		}
		name = document.getToken();
		if (!parseAttributes(document)) {
			parseChildren(document);
		}

		outerText = document.parseText();
	}

	public boolean isNamed(String string) {
		return name.equals(string);
	}

	public TagImpl(String tag, Doc document) throws XmlException {
		name = tag;
		if (!parseAttributes(document)) {
			parseChildren(document);
		}
		outerText = document.parseText();
	}

	/**
	 * Return the tag name
	 * @return
	 */
	public String getName() {
		return name;
	}


	@Override
	public String getText() {
		return innerText;
	}

	@Override
	public void setText(String text) {
		innerText = text;
	}


	public void setCData(String text) {
		innerText = text;
		cdata = true;
	}
	
	/**
	 * Add a child tag to a tag; return the child
	 */
	@Override
	public Tag addChild(String name) {
		TagImpl child = new TagImpl(name);
		return addChild(child);
	}

	@Override
	public Tag addChild(Tag t) {
		if (!( t instanceof TagImpl )) {
			throw new IllegalArgumentException("Cannot child instance from different implementation");
		}
		TagImpl tag = (TagImpl)t;
		tag.sibling = null;
		if (children != null) {
			TagImpl child = children;
			while (child.sibling != null) {
				child = child.sibling;
			}
			child.sibling = tag;
		} else {
			children = tag;
		}
		return tag;
	}

	/**
	 * Insert the tag by type/attribute sequence; assuming that the list is already
	 * sorted in the order of the type/attribute parameters
	 * @param type
	 * @param attrName
	 * @param sequence
	 * @return the allocated tag
	 */
	public Tag insert(String type, String attrName, int sequence) {
		TagImpl child = new TagImpl(type);
		child.addAttribute(attrName, sequence);
		insert(child, attrName, sequence);
		return child;
	}

	/**
	 * Insert the tag by attribute sequence; assuming that the list is already
	 * sorted in the order of the attribute
	 * @param tag
	 * @param attrName
	 * @param sequence
	 */
	public void insert(TagImpl tag, String attrName, int sequence) {
		TagImpl prior = null;

		for (TagImpl child = children; child != null; child = child.sibling) {
			int seq = child.getIntAttribute(attrName, 1000000);
			if (sequence < seq) {
				break;
			}
			prior = child;
		}
		if (prior == null) {
			tag.sibling = children;
			children = tag;
		} else {
			tag.sibling = prior.sibling;
			prior.sibling = tag;
		}
	}

	/**
	 * Delete a child from a parent
	 * @param tag
	 */
	public boolean deleteItem(TagImpl tag) {
		TagImpl prior = null;
	 
		for (TagImpl child = children; child != null; child = child.sibling) {
			if (child == tag) {
				if (prior == null) {
					children = tag.sibling;
				} else {
					prior.sibling = tag.sibling;
				}
				return true;
			} 
			prior = child;
		}
		return false;
	}
	
	
	/***********************************************
	 * add attributes to a tag with various types of values
	 ***********************************************/
	
	/**
	 * Add an integer attribute
	 * @param name
	 * @param i
	 */
	@Override
	public void addAttribute(String name, int i) {
		addAttribute(name, String.valueOf(i));
	}

	/**
	 * Add an boolean attribute
	 * @param name
	 * @param b
	 */
	@Override
	public void addAttribute(String name, boolean b) {
		addAttribute(name, b ? TRUE : FALSE);
	}

	/**
	 * Add a long attribute
	 * @param name
	 * @param i
	 */
	@Override
	public void addAttribute(String name, long i) {
		addAttribute(name, String.valueOf(i));
	}

	/**
	 * Add a string attribute 
	 * @param name
	 * @param value
	 */
	@Override
	public void addAttribute(String name, String value) {
		addAttribute(new AttributeImpl(name, value));
	}

	/**
	 * copy attribute from a different tag
	 * @param name
	 * @param source
	 * @throws XmlException
	 */
	@Override
	public void addAttribute(String name, Tag source) throws XmlException {
		addAttribute(new AttributeImpl(name, source.getAttribute(name)));
	}

	/**
	 * Add a new attribute to current tag
	 */
	public void addAttribute(AttributeImpl attribute) {
	    attribute.sibling = null;
		if (attributes != null) {
			AttributeImpl attr = attributes;
			while (attr.sibling != null) {
				attr = attr.sibling;
			}
			attr.sibling = attribute;
		} else {
			attributes = attribute;
		}
	}

	/***********************************************
	 * set attributes (allocating if absent)
	 * to a tag with various types of values
	 ***********************************************/
	

	/**
	 * Add an integer attribute
	 * @param name
	 * @param i
	 */
	@Override
	public void setAttribute(String name, int i) {
		setAttribute(name, String.valueOf(i));
	}

	/**
	 * Add an boolean attribute
	 * @param name
	 * @param b
	 */
	@Override
	public void setAttribute(String name, boolean b) {
		setAttribute(name, b ? TRUE : FALSE);
	}

	/**
	 * Add a long attribute
	 * @param name
	 * @param i
	 */
	@Override
	public void setAttribute(String name, long i) {
		setAttribute(name, String.valueOf(i));
	}

	/**
	 * copy attribute from a different tag
	 * @param name
	 * @param source
	 * @throws XmlException
	 */
	public void setAttribute(String name, Tag source) throws XmlException {
		setAttribute(name, source.getAttribute(name));
	}

	/**
	 * Add an attribute from a string value
	 * @param name
	 * @param value
	 */
	public void setAttribute(String name, String value) {
		if (attributes != null) {
			AttributeImpl attr = attributes;
			while (true) {
				if (attr.getName().equals(name)) {
					attr.setValue(value);
					return;
				}
				if (attr.sibling == null) {
					break;
				}
				attr = attr.sibling;
			}
			attr.sibling = new AttributeImpl(name, value);
			attr.sibling.sibling = null;
		} else {
			attributes = new AttributeImpl(name, value);
			attributes.sibling = null;
		}
	}

	public boolean parseAttributes(Doc document) throws XmlException {
		AttributeImpl attr = null;
		boolean		    empty = false;

		for (;;) {
			document.skipWhite();
			if (document.match('/')) {
				empty = true;
				continue;
			}
			if (document.match('>')) {
				return empty;
			}
			AttributeImpl attribute = new AttributeImpl(document);
			if (attr == null) {
				attributes = attribute;
			} else {
				attr.sibling = attribute;
			}
			attr = attribute;
		}
	}

	/**
	 * Parse the children of a specified tag
	 * @param document
	 * @throws XmlException
	 */
	public void parseChildren(Doc document) throws XmlException {
		// have encountered <tag> or inside parse
		// expect text, <subTag 
		// encounter </ for this item
		innerText = document.parseText();

		TagImpl child = null;

		for (;;) {
			if (!document.match('<')) {
				document.print("Tag.parseChildren: ", 30);
				throw new XmlException("invalid xml document -- malformed");
			}
			String string = document.getToken();
			if (string.isEmpty()) {
				throw new XmlException("invalid xml document - malformed \"<" + document.parseText() + "\"");
			}
			if (string.charAt(0) == '/') {
				if (!document.match('>')) {
					throw new XmlException("invalid xml ending tag");
				}
				int l = name.length();
				if (string.length() != l+1) {
					throw new XmlException("invalid xml document -- unmatched tag \"" + name + "\"");
				}
				for (int n = 0; n < l; n++) {
					if (name.charAt(n) != string.charAt(n+1)) {
						throw new XmlException("invalid xml document -- unmatched tag \"" + name + "\"");
					}
				}
				break;
			}
			TagImpl item = new TagImpl(string,document);
			if (child == null) {
				children = item;
			} else {
				child.sibling = item;
			}
			child = item;
		}
	}

	public boolean isTag() {
		return true;
	}

	public void print() {
		prettyPrint(0);
		System.out.println();
	}

	public void prettyPrint(int nestingLevel) {

		space(nestingLevel);
		System.out.print("<" + name);
		AttributeImpl attribute;
		for (attribute = attributes; attribute != null; attribute = attribute.sibling) {
			attribute.print();
		}
		if (children == null) {
			System.out.println("/>");
		} else {
			System.out.println(">");
			TagImpl item;
			++nestingLevel;
			for (item = children; item != null; item = item.sibling) {
				item.prettyPrint(nestingLevel);
			}
			--nestingLevel; 
			this.space(nestingLevel);
			System.out.println("</" + name + ">");
		}
	}

	/**
	 * convert the item to a string
	 */
	@Override
	public String toString() {
		StringBuilder stringBuffer = new StringBuilder();
		gen(0, stringBuffer);
		return stringBuffer.toString();
	}

	/**
	 * Generate a string from the Tag
	 */
	@Override
	public void gen(int nestingLevel, StringBuilder stringBuffer) {
		TagImpl child;

		int startLength = stringBuffer.length();
		stringBuffer.append("<");
		stringBuffer.append(name);

		// long attribute lists get bulky, wrap them onto
		// further indented lines

		int attrIndent = (nestingLevel * 2) + 1 + stringBuffer.length() - startLength;
		int attrLimit = stringBuffer.length() + 60;

		AttributeImpl attribute;
		for (attribute = attributes; attribute != null; attribute = attribute.sibling) {
			int len = stringBuffer.length();
			if (len < attrLimit) {
				stringBuffer.append(" ");
			} else {
				stringBuffer.append("\n");
				indent(attrIndent, stringBuffer);
				attrLimit = len + 60;
			}
			stringBuffer.append(attribute.getName());
			stringBuffer.append("=\"");
			putQuotedText(attribute.getValue(), stringBuffer);
			stringBuffer.append("\"");
		}

		if (innerText != null) {
			stringBuffer.append(">");
			if (cdata) {
				stringBuffer.append("<![CDATA[");
				stringBuffer.append(innerText);
				stringBuffer.append("]]>");
			} else {
				putQuotedText(innerText, stringBuffer);
			}
		} else {
			if (children == null) {
				stringBuffer.append("/>\n");
				return;
			}
			stringBuffer.append(">\n");
		}

		++nestingLevel;
		for (child = children; child != null; child = child.sibling) {
			this.space(nestingLevel, stringBuffer);
			child.gen(nestingLevel, stringBuffer);
		}
		if (children != null || innerText == null) {
			this.space(nestingLevel - 1, stringBuffer);
		}
		stringBuffer.append("</");
		stringBuffer.append(name);
		stringBuffer.append(">\n");
	}

	/**
	 * Put quotes around strings with escapes
	 * @param text
	 * @param stringBuffer
	 */
	public void putQuotedText(String text, StringBuilder stringBuffer) {
		for (int n = 0, limit=text.length(); n < limit; n++) {
			char c = text.charAt(n);
			if (c < escapes.length && escapes[c] != null) {
				stringBuffer.append(escapes[c]);
			} else {
				stringBuffer.append(c);
			}
		}
	}

	/**
	 * do initial spacing for a line, this is just for aesthetics
	 * @param nestingLevel
	 * @param stringBuffer
	 */
	public void space(int nestingLevel, StringBuilder stringBuffer) {
		for (int n = 0; n < nestingLevel; n++) {
			stringBuffer.append("  ");
		}
	}

	/**
	 * indent the line on concatenate so that the tail tracks with the open
	 * @param spaces
	 * @param stringBuffer
	 */
	public void indent(int spaces, StringBuilder stringBuffer) {
		for (int n = 0; n < spaces; n++) {
			stringBuffer.append(" ");
		}
	}

	@Override
	public Iterator<Tag> iterator() {
		return new Children(this);
	}

	@Override
	public Iterator<Tag> children() {
		return new Children(this);
	}

	@Override
	public Iterator<Attribute> getAttributes() {
		return new Attr(this);
	}

	/**
	 * retrieve the value of a specified attribute
	 * @param name
	 * @return the attribute value
	 * @throws XmlException if the attribute is not found
	 */
	@Override
	public String getAttribute(String name) throws XmlException {
		AttributeImpl attribute = attributes;
		while (attribute != null) {
			if (attribute.name.equals(name)) {
				return attribute.value;
			}
			attribute = attribute.sibling;
		}
		throw new XmlException("can't find attribute \"" + name + "\"");
	}

	/**
	 * retrieve the value of a specified attribute as a String
	 * @param name
	 * @return the attribute value (or defaultValue if not found)
	 */

	@Override
	public String getAttribute(String name, String defaultValue) {
		AttributeImpl attribute = attributes;
		while (attribute != null) {
			if (attribute.name.equals(name)) {
				return attribute.value;
			}
			attribute = attribute.sibling;
		}
		return defaultValue;
	}

	public int getIntAttribute(String name, int defaultValue) {
		String value = getAttribute(name, null);
		return (value == null) ? defaultValue : Op.getInt(value);
	}

	public int getIntAttribute(String name) throws XmlException {
		String value = getAttribute(name, null);
		if (value == null) {
			throw new XmlException("can't find attribute \"" + name + "\"");
		}
		return Op.getInt(value);
	}

	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		String value = getAttribute(name, null);
		return (value == null) ? defaultValue : (value.equals("true") || value.trim().equals("1"));
	}

	public boolean getBooleanAttribute(String name) throws XmlException {
		String value = getAttribute(name, null);
		if (value == null) {
			throw new XmlException("can't find attribute \"" + name + "\"");
		} 
		return (value.equals("true") || value.trim().equals("1"));
	}

	public long getLongAttribute(String name, long defaultValue) {
		String value = getAttribute(name, null);
		return (value == null) ? defaultValue : Op.getLong(value);
	}

	public long getLongAttribute(String name) throws XmlException {
		String value = getAttribute(name, null);
		if (value == null) {
			throw new XmlException("can't find attribute \"" + name + "\"");
		}
		return Op.getLong(value);
	}

	@Override
	public String getValue() {
		if (children != null && children.sibling == null) {
			return (children.getValue());
		}
		return null;
	}

	/**
	 * Find a single item child that bears the given name
	 * @param name
	 * @return the child with the given name
	 * @throws XmlException
	 */
	@Override
	public Tag getChild(String name) throws XmlException {
		Tag child = findChild(name);
		if (child == null) {
			throw new XmlException("can't find \"" + name + "\" in XML tag");
		}
		return child;
	}

	/**
	 * Find the first child whose attribute has the given value
	 * @param attribute
	 * @param value
	 * @return the matching child, null if not found
	 */

	@Override
	public Tag findChild(String attribute, String value) {
		TagImpl	item = children;
		while (item != null) {
			String attrValue = item.getAttribute(attribute, "");
			if (attrValue.equals(value)) {
				return item;
			}
			item = item.sibling;
		}
		return null;
	}

	/**
	 * Find a single item child that bears the given name
	 * @param name
	 * @return the child with the given name, null if not found
	 */
	@Override
	public Tag findChild(String name) {
		TagImpl	item = children;
		while (item != null) {
			if (item.isTag() && item.name.equals(name)) {
				return item;
			}
			item = item.sibling;
		}
		return null;
	}
	
	public void space(int nestingLevel) {
		for (int n = 0; n < nestingLevel; ++n) {
			System.out.print("  ");
		}
	}

	@Override
	public boolean hasAttributes() {
		return attributes != null;
	}

	@Override
	public boolean hasChildren() {
		return children != null;
	}

    @Override
    public int getAttributeCount() {
        int i = 0;
        Iterator<Attribute> it = getAttributes();
        while ( it.hasNext() ) {
            ++i;
            it.next();
        }
        return i;
    }

    @Override
    public int getChildCount() {
        int i = 0;
        Iterator<Tag> it = children();
        while ( it.hasNext() ) {
            ++i;
            it.next();
        }
        return i;
    }

    @Override
	public void print(StringBuilder stringBuffer) {
		print(0, stringBuffer);
	}

	
	public void print(int nestingLevel, StringBuilder stringBuffer) {
		for (int n = 0; n < nestingLevel; n++) {
			stringBuffer.append("   ");
		}
		stringBuffer.append(name);
		String sep = " ";
		for (AttributeImpl attribute = attributes; attribute != null; attribute = attribute.sibling) {
			stringBuffer.append(sep);
			stringBuffer.append(attribute.name);
			stringBuffer.append("=");
			stringBuffer.append(attribute.value);
			sep = ", ";
		}
		stringBuffer.append("\n");
		for (TagImpl child = children; child != null; child = child.sibling) {
			child.print(nestingLevel+1, stringBuffer);
		}
	}
}
