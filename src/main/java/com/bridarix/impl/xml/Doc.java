/*
 * Holds XML text in a growing buffer with a forward-only read cursor and offers the scanning steps
 * a parser needs. A document comes either from one whole string or from a reader that is pulled in
 * one line at a time. skipWhite, getToken and parseText all read from offset and advance it past
 * what they consume. When getToken or parseText reach the end of the buffer before finding a
 * delimiter, getLine appends another line and the scan is retried. processEscapes and getString
 * turn entity references back into characters.
 */
package com.bridarix.impl.xml;

import com.bridarix.xml.Attribute;
import com.bridarix.xml.XmlException;

import java.io.BufferedReader;
import java.io.IOException;

/**
* Document is a container class for storing the lines
*/

public class Doc {
	/**
	 * All text read so far; lines from a reader are appended and nothing is ever removed.
	 */
	StringBuilder	document;
	int				offset;
	/**
	 * Cached buffer length that every bounds check uses, so it must be refreshed after each
	 * append, as getLine does.
	 */
	int				length;
	Attribute		declaration;
	/**
	 * Null for string-built documents, and reset to null after a read error so later getLine calls
	 * report no more input.
	 */
	BufferedReader	reader;

	static final String CDATA = "<![CDATA[";
	static final String endCDATA = "]]>";
	static final String COMMENT = "<!--";
	static final String endCOMMENT = "-->";
	
	public Doc(String doc) {
		document = new StringBuilder(doc);
		offset = 0;
		length = document.length();
	}

	public Doc(BufferedReader stream) throws XmlException {
		document = new StringBuilder();
		offset = 0;
		length = document.length();
		reader = stream;
		// Loads the first line so the first getChar has data; an empty stream leaves length at
		// zero.
		getLine();
	}

	public void print(String text, int len) {
		print(text, offset, len);
	}

	public void print(String text, int pos, int len) {
		// Clamps the end so a debug print near the end of the buffer cannot overrun; pos 90 and
		// len 50 with length 100 print 10 characters.
		int end = Math.min(pos + len, length);
		System.out.println(text + document.substring(pos, end));
	}

	public void setDeclaration(Attribute attributes) {
		declaration = attributes;
	}

	/**
	 * Get the current characte from the document
	 * @return
	 * @throws XmlException
	 */
	public char getChar() throws XmlException {
		if (offset >= length) {
			throw new XmlException("unexpect end of xml document");
		}
		return document.charAt(offset);
	}

	/**
	 * return true and advance to next character if the current character matches the one to be matched
	 * @param c
	 * @return
	 */
	public boolean match(char c) {
		if (offset < length && document.charAt(offset) == c) {
			++offset;
			return true;
		}
		return false;
	}

	/**
	 * check if the current character is the one indicated
	 * @param c
	 * @return
	 */
	public boolean isChar(char c) {
		return offset < length && document.charAt(offset) == c;
	}

	/**
	 * Returns the text before the next '<' that starts neither a comment nor CDATA, leaving offset
	 * on that '<'. escapes records whether any entity, comment or CDATA was seen, so
	 * processEscapes runs only when needed. After each new line the inner loop restarts from
	 * offset.
	 */
	public String parseText() throws XmlException {
		boolean inEscape = false;
		boolean cdata = false;
		boolean escapes = false;
		do {
			for (int n = offset; n < length; n++) {
				char c = document.charAt(n);
				if (inEscape) {
					if (c == ';') {
						inEscape = false;
					}
				} else if (cdata) {
					if (c == ']' && checkString(n, endCDATA)) {
						// Lands on the last ']' of "]]>" because the loop's n++ steps past it.
						n += endCDATA.length() - 1;
						cdata = false;
					}
				} else if (c == '<') {
					if (checkString(n, COMMENT)) {
						escapes = true;
						// Minus one for the loop increment; an unclosed comment runs to length and
						// ends the scan.
						n = commentEnd(n + COMMENT.length()) - 1;
					} else if (checkString(n, CDATA)) {
						cdata = true;
						escapes = true;
					} else {
						String string = escapes ? processEscapes(offset, n) : document.substring(offset, n);
						offset = n;
						return string;
					}
				} else if (c == '&') {
					inEscape = true;
					escapes = true;
				}
			}
		} while (getLine());
		// No more input, so the rest of the buffer is text, and offset is left where it was.
		return escapes ? processEscapes(offset, length) : document.substring(offset, length);
	}

	/**
	 * process eXML escape sequences in a string
	 * @param from : index of the first character
	 * @param to
	 * @return : the processed string
	 */
	
	public String processEscapes(int from, int to) throws XmlException {
		// Entities must be spelled in full, CDATA contents are copied verbatim, and comments are
		// dropped, so "a &lt; b<!--x-->" gives "a < b".
		StringBuilder builder = new StringBuilder(to - from);
		for (int n = from; n < to; n++) {
			char c = document.charAt(n);
			if (c == '&') {
				if (checkString(n, "&lt;")) {
					builder.append('<');
				} else if (checkString(n, "&gt;")) {
					builder.append('>');
				} else if (checkString(n, "&quote;")) {
					builder.append('"');
				} else if (checkString(n, "&quot;")) {
					builder.append('"');
				} else if (checkString(n, "&apos;")) {
					builder.append('\'');
				} else if (checkString(n, "&amp;")) {
					builder.append('&');
				} else if (checkString(n, "&nbsp;")) {
					builder.append(' ');
				} else {
					print("Bad excape: ", n, 50);
					throw new XmlException("invalid escape seqeuence");
				}
				// Moves n onto the ';' so the loop's n++ resumes just after the entity.
				while (document.charAt(n) != ';') {
					n++;
				}
			} else if (c == '<') {
				if (checkString(n, CDATA)) {
					n += CDATA.length();
					// Copies characters until the "]]>" terminator; the comparison to ']' avoids
					// calling checkString at every position.
					while ((c = document.charAt(n)) != ']' || !checkString(n, endCDATA)) {
						builder.append(c);
						n++;
					}
					n += endCDATA.length() - 1;
				} else if (checkString(n, COMMENT)) {
					n = commentEnd(n + COMMENT.length()) - 1;
				}
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * Skip white space at the current document location
	 */
	public void skipWhite() {
		boolean comment = false;

		while (offset < length) {
			char c = document.charAt(offset);
			if (comment) {
				if (c == '-' && checkString(offset, endCOMMENT)) {
					comment = false;
					// Two here plus the offset++ below step past all three characters of "-->".
					offset += 2;
				}
			} else {
				if (c == '<' && checkString(offset, COMMENT)) {
					comment = true;
					// Leaves offset on the last '-' of "<!--", which comment mode then consumes
					// before it looks for "-->".
					offset += 3;
					continue;
				}
				switch (c) {
				case ' ':
				case '\t':
				case '\n':
				case '\r':
					break;
				default:
					return;
				}
			}
			offset++;
		}
	}

	/**
	 * check to see if this is a comment
	 * @return
	 */
	public boolean checkComment() {
		if (!checkString(offset, COMMENT)) {
			return false;
		}
		offset += COMMENT.length();
		skipComment();
		return true;
	}

	/**
	 * Returns the index just after "-->", or length when there is no terminator.
	 */
	public int commentEnd(int start) {
		for (int n = start; n < length; n++) {
			if (document.charAt(n) == '-' && checkString(n, endCOMMENT)) {
				return n + endCOMMENT.length();
			}
		}
		return length;
	}

	public void skipComment() {
		while (offset < length) {
			char c = document.charAt(offset);
			if (c == '-' && checkString(offset, endCOMMENT)) {
				offset += endCOMMENT.length();
				break;
			}
			offset++;
		}
	}

	/**
	 * The parameter shadows the field, so this compares at the given position without moving the
	 * cursor; it is false if the string would run past the end of the buffer.
	 */
	public boolean checkString(int offset, String string) {
		int l = string.length();

		if (offset + l > length) {
			return false;
		}
		for (int n = 0; n < l; n++) {
			if (document.charAt(offset + n) != string.charAt(n)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Parse token in the document.  This is called after the initial '<' to get the tag token;
	 * attribute tokens will be quoted
	 * @return
	 * @throws XmlException
	 */
	public String getToken() throws XmlException {
		// Pulls lines until there is data; with nothing left, getChar below throws.
		while (offset >= length) {
			if (reader == null || !getLine()) {
				break;
			}
		}
		// A leading quote selects a quoted attribute value; anything else is read as a bare name.
		char quote = getChar();
		boolean hasEscape = false;
		do {
			switch (quote) {
			case '"':
			case '\'':
				for (int n = offset + 1; n < length; n++) {
					char c = document.charAt(n);
					if (c == quote) {
						// The quotes are excluded from the result and offset moves past the
						// closing quote; getString resolves entities only when a '&' was seen.
						String token = hasEscape ? getString(offset + 1, n) : document.substring(offset + 1, n);
						offset = n + 1;
						return token;
					}
					if (c == '&') {
						hasEscape = true;
					}
				}
				// No closing quote is in the buffer yet, so a line is read and the scan repeats
				// from offset.
				break;
			default:
				for (int n = offset; n < length; n++) {
					char c = document.charAt(n);
					switch (c) {
					case '/':
						// a leading '/' belongs to the token (closing tag)
						if (n > offset) {
							String token = document.substring(offset, n);
							offset = n;
							return token;
						}
						break;
					case '=':
					// Delimiters end the token and stay at offset for the caller, so name="x"
					// yields "name" with offset on '='.
					case '>':
					case ' ':
					case '\t':
					case '\n':
					case '\r':
						String token = document.substring(offset, n);
						offset = n;
						return token;
					}
				}
			}
		} while (getLine());
		throw new XmlException("unterminated xml token");
	}

	/**
	 * Returns false when there is no reader or the stream is exhausted; otherwise the buffer has
	 * grown by one line.
	 */
	private boolean getLine() throws XmlException {
		if (reader == null) {
			return false;
		}
		try {
			String line = reader.readLine();
			if (line == null) {
				return false;
			}
			// readLine drops the line break, which still separates what stands on either side
			document.append(line).append('\n');
			length = document.length();
			return true;
		} catch (IOException exception) {
			reader = null;
			throw new XmlException("cannot read xml document: " + exception.getMessage());
		}
	}

	/**
	 * Return the tail of the document, presumabely for debugging 
	 * @return
	 */
	public String getTail() {
		if (offset >= length) {
			return "<end of string>";
		}
		return document.substring(offset);
	}

	/**
	 * Check that a substring occurs at the offset passed in
	 * @param substring
	 * @param offset
	 * @return
	 */
	boolean startsWith(String substring, int offset) {
		// indexOf searches forward, so the match counts only if it is found exactly at offset.
		int pos = document.indexOf(substring, offset);
		return pos == offset;
	}

	/**
	 * After a recognised '&', skip drops characters up to and including ';'; "a&amp;b" appends
	 * 'a', then '&', ignores "amp;", then appends 'b', giving "a&b".
	 */
	public String getString(int offset, int end) throws XmlException {
		StringBuilder builder = new StringBuilder();
		boolean skip = false;

		for (int n = offset; n < end;) {
			char c = document.charAt(n++);
			if (c == '&') {
				if (startsWith("amp;", n)) {
					builder.append('&');
				} else if (startsWith("apos;", n)) {
					builder.append('\'');
				} else if (startsWith("quot;", n)) {
					builder.append('"');
				} else if (startsWith("lt;", n)) {
					builder.append('<');
				} else if (startsWith("gt;", n)) {
					builder.append('>');
				} else {
					throw new XmlException("bad xml escape sequence");
				}
				skip = true;
				continue;
			}
			if (!skip) {
				builder.append(c);
			} else if (c == ';') {
				skip = false;
			}
		}
		return builder.toString();
	}
}
