/*
 * Holds an XML element tree in memory and reads it from text through a Doc cursor. Each element
 * keeps its children and its attributes as singly linked lists threaded through their sibling
 * fields. Parsing reads a start tag, lets parseAttributes consume attributes up to '>' and report
 * a self-closing tag, then lets parseChildren read the leading text and build each child
 * recursively through the TagImpl(String, Doc) constructor until the matching end tag. gen writes
 * indented, escaped XML into a StringBuilder, prettyPrint writes a similar form to standard
 * output, and print(StringBuilder) writes a name-and-attribute outline. Typed attribute getters
 * and setters all go through string values.
 */
package com.bridarix.impl.xml;

import com.bridarix.impl.util.Op;
import com.bridarix.xml.Attribute;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.util.Iterator;

public class TagImpl implements Tag {

    String name;
    /**
     * Head of the child list; later children hang off each child's sibling field.
     */
    TagImpl children;
    /**
     * Head of the attribute list, chained through AttributeImpl.sibling in document or insertion
     * order.
     */
    AttributeImpl attributes;
    /**
     * Next element under the same parent, or null for the last child.
     */
    TagImpl sibling;
    /**
     * Text read right after the start tag, before the first child, or set by setText and setCData.
     */
    String innerText;
    /**
     * Text that follows this tag's end tag inside its parent, read by Doc.parseText after the
     * element is complete.
     */
    String outerText;
    /**
     * When true, gen writes innerText inside a CDATA section without escaping.
     */
    boolean cdata;

    private static final String FALSE = "false";
    private static final String TRUE = "true";

    /**
     * Walks the direct children by following live sibling links from the head seen at
     * construction.
     */
    class Children implements Iterator<Tag> {

        TagImpl nextChild;

        public Children(TagImpl base) {
            nextChild = base.children;
        }

        @Override
        public boolean hasNext() {
            return nextChild != null;
        }

        @Override
        public Tag next() {
            Tag s = nextChild;
            nextChild = nextChild.sibling;
            return s;
        }

        @Override
        public void remove() {
            // Removal is not supported; the list is never changed through the iterator.
            assert false;
        }
    }

    /**
     * Walks the attribute list the same way Children walks the child list.
     */
    class Attr implements Iterator<Attribute> {

        AttributeImpl nextAttribute;

        public Attr(TagImpl tag) {
            nextAttribute = tag.attributes;
        }

        @Override
        public boolean hasNext() {
            return nextAttribute != null;
        }

        @Override
        public Attribute next() {
            AttributeImpl attribute = nextAttribute;
            nextAttribute = nextAttribute.sibling;
            return attribute;
        }

        @Override
        public void remove() {
            assert false;
        }
    }

    public TagImpl() {
    }

    public TagImpl(String name) {
        this.name = name;
    }

    @Override
    public void parse(String s) throws XmlException {
        // Parses s as a whole document into this tag and throws if the first non-blank character
        // is not '<'.
        Doc d = new Doc(s);

        d.skipWhite();
        if (!d.match('<')) {
            throw new XmlException("expected xml tag, got " + d.getTail());
        }
        this.name = d.getToken();

        // A leading "<?xml ...>" declaration goes to the Doc, not to this tag. Attributes are
        // cleared, and the root element after it is parsed into this tag.
        if (name.equals("?xml")) {
            parseAttributes(d);
            d.setDeclaration(attributes);
            attributes = null;
            parse(d);
        }
        else if (!parseAttributes(d)) {
            parseChildren(d);
        }
    }

    /**
     * Parses the root element that follows a declaration; unlike parse(String), it also stores the
     * trailing text in outerText.
     */
    public void parse(Doc d) throws XmlException {
        d.skipWhite();
        if (!d.match('<')) {
            throw new XmlException("expected xml tag, got: " + d.getTail());
        }
        this.name = d.getToken();
        if (!parseAttributes(d)) {
            parseChildren(d);
        }
        outerText = d.parseText();
    }

    @Override
    public boolean isNamed(String s) {
        return name.equals(s);
    }

    /**
     * Used by parseChildren after it has consumed '<' and the name token, so reading continues at
     * the attributes.
     */
    public TagImpl(String s, Doc d) throws XmlException {
        name = s;
        if (!parseAttributes(d)) {
            parseChildren(d);
        }
        outerText = d.parseText();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getText() {
        return innerText;
    }

    @Override
    public void setText(String s) {
        innerText = s;
    }

    /**
     * The CDATA flag stays set afterwards, because setText changes only the text.
     */
    public void setCData(String s) {
        innerText = s;
        cdata = true;
    }

    @Override
    public Tag addChild(String s) {
        return addChild(new TagImpl(s));
    }

    @Override
    public Tag addChild(Tag t) {
        // Links run through TagImpl fields, so a tag of another implementation cannot join the
        // list.
        if (!(t instanceof TagImpl)) {
            throw new IllegalArgumentException(
                    "Cannot child instance from different implementation");
        }
        TagImpl child = (TagImpl) t;
        // Clearing sibling keeps a tag taken from another list from bringing its old followers
        // along.
        child.sibling = null;

        // Walks to the tail and appends there, so children keep the order in which they were
        // added.
        if (children != null) {
            TagImpl s = children;
            while (true) {
                if (s.sibling == null) {
                    s.sibling = child;
                    return child;
                }

                s = s.sibling;
            }
        }

        children = child;

        return child;
    }

    /**
     * Creates a child that carries keyName=key and places it in key order among the existing
     * children.
     */
    public Tag  insert(String tagName, String keyName, int key) {
        TagImpl child = new TagImpl(tagName);
        child.addAttribute(keyName, key);
        insert(child, keyName, key);
        return child;
    }

    public void insert(TagImpl child, String keyName, int key) {
        TagImpl prior = null;
        TagImpl scan = children;
        // Children stay ordered by the integer value of attribute keyName. A child lacking it
        // counts as 1000000, so new keys below that land before it. The >= puts a new child after
        // every existing child with an equal key.
        while (scan != null && key >= scan.getIntAttribute(keyName, 1000000)) {
            prior = scan;
            scan = scan.sibling;
        }
        // prior is null when the list is empty or the first child's key is above the new key, so
        // the child becomes the head. Example: with child keys 1, 3, 3, 5, inserting 3 passes 1, 3
        // and 3 and stops at 5, so the new child goes between the second 3 and the 5.
        if (prior == null) {
            child.sibling = children;
            children = child;
        }
        else {
            child.sibling = prior.sibling;
            prior.sibling = child;
        }
    }

    /**
     * Compares by identity and unlinks only a direct child, returning false otherwise; the removed
     * tag's own sibling field is left as it was.
     */
    public boolean deleteItem(TagImpl item) {
        TagImpl prior = null;
       
        for (TagImpl t = children; t != null; t = t.sibling) {
            if (t == item) {
                if (prior == null) {
                    children = item.sibling;
                } else {
                    prior.sibling = item.sibling;
                }
                
                return true;
            }
            prior = t;
        }
        return false;

    }

    @Override
    public void addAttribute(String s, int i) {
        addAttribute(s, String.valueOf(i));
    }

    @Override
    public void addAttribute(String s, boolean b) {
        // Booleans are stored as "true" or "false"; numbers are stored in their decimal string
        // form.
        addAttribute(s, b ? TRUE : FALSE);
    }

    @Override
    public void addAttribute(String s, long l) {
        addAttribute(s, String.valueOf(l));
    }

    @Override
    public void addAttribute(String name, String value) {
        addAttribute(new AttributeImpl(name, value));
    }

    @Override
    public void addAttribute(String name, Tag tag) throws XmlException {
        // Copies the attribute of the same name from tag, whose lookup fails when the attribute is
        // absent.
        addAttribute(new AttributeImpl(name, tag.getAttribute(name)));
    }

    /**
     * Appends at the tail without checking names, so duplicates can exist; lookups then return the
     * first one.
     */
    public void addAttribute(AttributeImpl attr) {
        attr.sibling = null;
        if (attributes != null) {
            AttributeImpl ar = attributes;
            while (true) {
                if (ar.sibling == null) {
                    ar.sibling = attr;
                    break;
                }
                ar = ar.sibling;
            }
        } else {
            attributes = attr;
        }
    }

    @Override
    public void setAttribute(String s, int i) {
        setAttribute(s, String.valueOf(i));
    }

    @Override
    public void setAttribute(String name, boolean b) {
        setAttribute(name, b ? TRUE : FALSE);
    }

    @Override
    public void setAttribute(String name, long l) {
        setAttribute(name, String.valueOf(l));
    }

    public void setAttribute(String name, Tag tag) throws XmlException {
        setAttribute(name, tag.getAttribute(name));
    }

    /**
     * Replaces the value of the first attribute named name, or appends a new one at the end.
     */
    @Override
    public void setAttribute(String name, String value) {
        if (attributes != null) {
            AttributeImpl attr = attributes;
            while (true) {
                if (attr.getName().equals(name)) {
                    attr.setValue(value);
                    return;
                }

                if (attr.sibling == null) {
                    attr.sibling = new AttributeImpl(name, value);
                    attr.sibling.sibling = null;
                    return;
                }

                attr = attr.sibling;
            }
        } else {
            attributes = new AttributeImpl(name, value);
            attributes.sibling = null;
        }
    }

    /**
     * Reads attributes until '>', linking them in document order and replacing any attribute list
     * already on this tag. Returns whether a '/' or '?' came before the '>'.
     */
    public boolean parseAttributes(Doc d) throws XmlException {
        AttributeImpl prev = null;

        boolean selfClosed = false;
        while (true) {
            d.skipWhite();
            // "?>" ends a declaration as "/>" ends an empty tag
            if (d.match('/') || d.match('?')) {
                selfClosed = true;
                // Keeps looping until the closing '>' is found.
                continue;
            }
            if (d.match('>')) {
                break;
            }
            // Any character other than '/', '?' or '>' starts an attribute that AttributeImpl
            // reads from the cursor.
            AttributeImpl attr = new AttributeImpl(d);
            if (prev == null) {
                attributes = attr;
            } else {
                prev.sibling = attr;
            }
            prev = attr;
        }
        return selfClosed;
    }

    /**
     * Called after the start tag's '>'. Each '<' that follows either begins a child or, when the
     * token starts with '/', must close this tag.
     */
    public void parseChildren(Doc d) throws XmlException {
        innerText = d.parseText();
        TagImpl prev = null;
        while (true) {
            // Text between two children is already consumed as the earlier child's outerText, so
            // only '<' may come next.
            if (!d.match('<')) {
                d.print("Tag.parseChildren: ", 30);
                throw new XmlException("invalid xml document -- malformed");
            }

            // An end tag's token includes its leading '/'.
            String token = d.getToken();
            if (token.isEmpty()) {
                throw new XmlException("invalid xml document - malformed \"<"
                        + d.parseText() + "\"");
            }

            if (token.charAt(0) == '/') {
                if (!d.match('>')) {
                    throw new XmlException("invalid xml ending tag");
                }
                // The token without its '/' must equal the name exactly. Example: name "item"
                // needs the token "/item", whose length is 5.
                int len = name.length();
                if (token.length() != len + 1) {
                    throw new XmlException(
                            "invalid xml document -- unmatched tag \"" + name
                                    + "\"");
                }

                for (int i = 0; i < len; i++) {
                    if (name.charAt(i) != token.charAt(i + 1)) {
                        throw new XmlException(
                                "invalid xml document -- unmatched tag \""
                                        + name + "\"");
                    }
                }

                return;
            }

            // Recursion reads the child's attributes, children and end tag, and then the text
            // after it.
            TagImpl tag = new TagImpl(token, d);
            if (prev == null) {
                children = tag;
            } else {
                prev.sibling = tag;
            }

            prev = tag;
        }
    }

    public boolean isTag() {
        return true;
    }

    @Override
    public void print() {
        prettyPrint(0);
        System.out.println();
    }

    @Override
    public void prettyPrint(int indent) {
        space(indent);
        System.out.print("<" + name);

        for (AttributeImpl attr = attributes; attr != null; attr = attr.sibling) {
            attr.print();
        }

        // Writes to standard output; a tag with only text stays on one line, while innerText is
        // not printed when children exist and outerText is never printed.
        if (children == null && innerText == null) {
            System.out.println("/>");
        } else if (children == null && innerText != null) {
            System.out.println("> " + innerText + " </" + name + ">");
        } else {
            System.out.println(">");
            indent++;
            for (TagImpl c = children; c != null; c = c.sibling) {
                c.prettyPrint(indent);
            }

            indent--;
            space(indent);
            System.out.println("</" + name + ">");
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        gen(0, s);
        return s.toString();
    }

    @Override
    public void gen(int indent, StringBuilder s) {
        int sstart = s.length();
        s.append("<");
        s.append(name);

        // Column used to line up wrapped attributes: two spaces per indent level, plus '<', the
        // name and one space. Example: indent 1 and name "item" give 2 + 1 + 5 = 8, the column
        // where the first attribute starts after "  <item ".
        int attrIndent = indent * 2 + 1 + s.length() - sstart;

        int posAfterNewLine = s.length();
        // Once the text passes 60 characters beyond the name, the next attribute starts on a new
        // line.
        int attrStop = posAfterNewLine + 60;

        for (AttributeImpl attr = attributes; attr != null; attr = attr.sibling) {
            int len = s.length();
            if (len < attrStop) {
                s.append(" ");
            } else {
                s.append("\n");
                indent(attrIndent, s);
                // The next limit is counted from the point of the break, so the indent uses part
                // of the following 60 characters.
                attrStop = len + 60;
            }

            s.append(attr.getName());
            s.append("=\"");
            // A null value makes putQuotedText throw; the exception is thrown again with the
            // attribute's name added.
            try {
                putQuotedText(attr.getValue(), s);
            } catch (NullPointerException npe) {
                throw new NullPointerException("null value for attribute: "
                        + attr.getName());
            }
            s.append("\"");
        }

        // Text is written when it is set and there are either no children or some non-whitespace
        // text, so whitespace-only text before the first child is dropped.
        if (innerText != null && (children == null || isNonBlank(innerText))) {
            s.append(">");
            if (cdata) {
                s.append("<![CDATA[");
                s.append(innerText);
                s.append("]]>");
            } else {
                putQuotedText(innerText, s);
            }
        }
        else if (children == null) {
            // With no text and no children the tag closes itself, and its own newline ends the
            // output.
            s.append("/>\n");
            return;
        }
        else {
            s.append(">\n");
        }
        indent++;
        for (TagImpl c = children; c != null; c = c.sibling) {
            // Each child's gen ends with its own newline. When a tag has both text and children,
            // the first child follows the text on the same line.
            space(indent, s);
            c.gen(indent, s);
        }

        // Reaching here with null text implies children exist, so this indents the end tag only
        // under children; after text alone the end tag stays on the text's line.
        if (children != null || innerText == null) {
            space(indent - 1, s);
        }

        s.append("</");
        s.append(name);
        s.append(">\n");
    }

    /**
     * Characters below 256 that have a table entry are replaced by their entity, and every other
     * character is copied as is.
     */
    public void putQuotedText(String s, StringBuilder b) {
        int len = s.length();

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c < escapes.length && escapes[c] != null) {
                b.append(escapes[c]);
            }
            else {
                b.append(c);
            }
        }
    }

    /**
     * Indexed by character code; a null entry means the character is written literally.
     */
    static String[] escapes = new String[256];

    static {
        // in element content and attribute values
        escapes['&'] = "&amp;";
        escapes['\''] = "&apos;";
        escapes['\"'] = "&quot;";
        
        // in element contents 
        escapes['<'] = "&lt;";
        escapes['>'] = "&gt;";
    }

    /**
     * Two spaces per nesting level, matching the level step used by gen.
     */
    public void space(int level, StringBuilder s) {
        for (int i = 0; i < level; i++) {
            s.append("  ");
        }
    }

    /**
     * One space per column, used with the column count worked out in gen.
     */
    public void indent(int level, StringBuilder s) {
        for (int i = 0; i < level; i++) {
            s.append(" ");
        }
    }

    /**
     * Only space, tab, newline and carriage return count as blank.
     */
    public boolean isNonBlank(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return true;
            }
        }

        return false;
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
     * Returns the value of the first attribute with this name and throws when there is none.
     */
    @Override
    public String getAttribute(String s) throws XmlException {
        for (AttributeImpl a = attributes; a != null; a = a.sibling) {
            if (a.name.equals(s)) {
                return a.value;
            }
        }

        throw new XmlException("can't find attribute \"" + s + "\"");
    }

    @Override
    public String getAttribute(String s, String deflt) {
        for (AttributeImpl a = attributes; a != null; a = a.sibling) {
            if (a.name.equals(s)) {
                return a.value;
            }
        }

        return deflt;
    }

    @Override
    public int getIntAttribute(String s, int deflt) {
        String r = getAttribute(s, null);
        return r == null ? deflt : Op.getInt(r);
    }

    @Override
    public int getIntAttribute(String s) throws XmlException {
        String r = getAttribute(s, null);
        if (r == null) {
            throw new XmlException("can't find attribute \"" + s + "\"");
        }
        return Op.getInt(r);
    }

    @Override
    public boolean getBooleanAttribute(String s, boolean deflt) {
        String r = getAttribute(s, null);
        // True for "true" in any letter case or for "1" after trimming, and false for anything
        // else. Example: " 1" gives true, but " true" gives false because that test does not trim.
        return r == null ? deflt : r.equalsIgnoreCase(TRUE) || r.trim().equals("1");
    }

    @Override
    public boolean getBooleanAttribute(String s) throws XmlException {
        String r = getAttribute(s, null);
        if (r == null) {
            throw new XmlException("can't find attribute \"" + s + "\"");
        }
        return r.equalsIgnoreCase(TRUE) || r.trim().equals("1");
    }

    @Override
    public Boolean getBooleanAttributeOrNull(String s) {
        String r = getAttribute(s, null);
        if (r == null) {
            return null;
        }
        return r.equalsIgnoreCase(TRUE) || r.trim().equals("1");
    }

    @Override
    public long getLongAttribute(String s, long deflt) {
        String r = getAttribute(s, null);
        return r == null ? deflt : Op.getLong(r);
    }

    @Override
    public long getLongAttribute(String s) throws XmlException {
        String r = getAttribute(s, null);
        if (r == null) {
            throw new XmlException("can't find attribute \"" + s + "\"");
        }
        return Op.getLong(r);
    }

    @Override
    public Long getLongAttributeOrNull(String s) {
        String r = getAttribute(s, null);
        if (r == null) {
            return null;
        }

        return Op.getLong(r);
    }

    @Override
    public String getValue() {
        // Only a single-child chain gives a value: it recurses down while each tag has exactly one
        // child. The last tag has no children and gives its text.
        if (children == null) {
            return innerText;
        }
        if (children.sibling != null) {
            return null;
        }

        return children.getValue();
    }

    @Override
    public Tag getChild(String s) throws XmlException {
        Tag r = findChild(s);
        if (r != null) {
            return r;
        }
        throw new XmlException("can't find \"" + s + "\" in XML tag");
    }

    /**
     * A child lacking attr is compared as "", so looking for the value "" also matches the first
     * child without the attribute.
     */
    @Override
    public Tag findChild(String attr, String value) {
        for (TagImpl child = children; child != null; child = child.sibling) {
            if (child.getAttribute(attr, "").equals(value)) {
                return child;
            }
        }

        return null;
    }

    @Override
    public Tag findChild(String s) {
        // isTag is always true here, so the first child whose name matches is returned.
        for (TagImpl child = children; child != null; child = child.sibling) {
            if (child.isTag() && child.name.equals(s)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Writes the same two-spaces-per-level indent as space(int, StringBuilder), but to standard
     * output.
     */
    public void space(int indent) {
        for (int i = 0; i < indent; i++) {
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

    /**
     * Walks the whole list on each call, since no count is stored.
     */
    @Override
    public int getAttributeCount() {
        int count = 0;
        Iterator<Attribute> attrs = getAttributes();
        while (attrs.hasNext()) {
            count++;
            attrs.next();
        }

        return count;
    }

    @Override
    public int getChildCount() {
        int count = 0;
        Iterator<Tag> kids = children();

        while (kids.hasNext()) {
            count++;
            kids.next();
        }

        return count;
    }

    @Override
    public void print(StringBuilder b) {
        print(0, b);
    }

    /**
     * Writes an outline rather than XML: three spaces per level, then the name and its unquoted
     * attributes, such as "item id=3, kind=x". Text is left out, and each child gets its own line
     * one level deeper.
     */
    public void print(int indent, StringBuilder b) {
        for (int i = 0; i < indent; i++) {
            b.append("   ");
        }

        b.append(name);

        String sep = " ";

        for (AttributeImpl at = attributes; at != null; at = at.sibling) {
            b.append(sep);
            b.append(at.name);
            b.append("=");
            b.append(at.value);
            sep = ", ";
        }

        b.append("\n");

        for (TagImpl child = children; child != null; child = child.sibling) {
            child.print(indent + 1, b);
        }
    }

}
