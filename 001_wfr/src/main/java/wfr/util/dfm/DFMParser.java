/*
 * Parses a text form description into a tree of DFMObject nodes, each holding a type, a map of
 * property names to string values and a list of child nodes. The parser keeps a one-character
 * cursor (parseIndex and current) over the source, and every reader consumes characters from that
 * shared cursor through getNext, which sets endOfParse once the index passes the end. parse resets
 * the cursor, checks the leading keyword token, then parseObject recursively reads a header,
 * properties and nested objects until a closing token or the end of input. getValue picks a reader
 * from the first character of a value: number, identifier, string, set, parenthesised list or
 * braced data.
 */
package wfr.util.dfm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.a;


public class DFMParser {
	private static final String exprIdentifier = "";
	private static final String exprPropertyIdentifier = "";
	private static final String exprHexDigits = "";
	private static final String exprDigits = "";
	private static final String exprEqual = "";
	private static final String exprColon = "";
	private static final String exprSetValue = "";
	private static final String exprBlankReturns = "";
	/**
	 * Set by getNext when the cursor moves past the last character; getBlanks, getToken and the
	 * parseObject loop stop on it, and parse clears it before each run.
	 */
	private boolean endOfParse = false;

	/**
	 * One node of the parsed tree; level is the nesting depth (root 0, each child its parent's
	 * level plus 1) and drives the indentation in toString.
	 */
	public class DFMObject {
		private DFMObject parent;
		private int level;
		protected java.util.List<DFMObject> objects;
		protected Map<String, String> properties;
		private String type = "";

		public String getProperty(String name) {
			return this.properties.get(name);
		}

		public DFMObject() {
			this.parent = null;
			this.level = 0;
			this.objects = new ArrayList<DFMObject>();
			properties = new HashMap<String, String>();
		}

		public int getLevel() {
			return level;
		}

		public DFMObject getParent() {
			return parent;
		}

		/**
		 * Indents the header and closing lines by two units per level and property lines by two
		 * more, so a level-1 node uses 2 units and its properties 4; children print recursively at
		 * their own depth, and properties come out in HashMap order, not source order.
		 */
		public String toString() {
			StringBuilder sbInit = new StringBuilder();
			StringBuilder sbInitChild = new StringBuilder();
			for (int i = 0; i < level * 2; i++)
				sbInit.append(a.a(""));
			for (int i = 0; i < (level + 1) * 2; i++)
				sbInitChild.append(a.a(""));
			StringBuilder sbExit = new StringBuilder();
			sbExit.append(sbInit).append(a.a(""));
			String name = properties.get(a.a(""));
			if (name != null)
				sbExit.append(name).append(a.a(""));
			sbExit.append(type + "\n");
			Iterator<String> itProp = properties.keySet().iterator();
			while (itProp.hasNext()) {
				String key = itProp.next();
				String value = properties.get(key);
				sbExit.append(sbInitChild).append(key).append(a.a("")).append(value).append("\n");
			}
			Iterator<DFMObject> itObjects = objects.iterator();
			while (itObjects.hasNext()) {
				DFMObject child = itObjects.next();
				sbExit.append(child.toString()).append("\n");
			}
			sbExit.append(sbInit).append(a.a(""));
			return sbExit.toString();
		}
	}

	private String source = "";

	/**
	 * Replaces the source and reparses from the start, so a new root replaces the old tree; bad
	 * input raises DFMParserException.
	 */
	public void load(String pSourceForm) throws DFMParserException {
		source = pSourceForm;
		parse();
	}

	/**
	 * parseIndex is the position of current, the one-character string under the cursor; all
	 * readers share these fields, so one instance cannot parse two sources at once.
	 */
	private int parseIndex = 0;
	private String current = "";
	private DFMObject root;

	private void parse() throws wfr.util.dfm.DFMParser.DFMParserException {
		endOfParse = false;
		String token = null;
		root = new DFMObject();
		parseIndex = 0;
		// An empty source makes this substring throw StringIndexOutOfBoundsException before any
		// token is read.
		current = source.substring(parseIndex, parseIndex + 1);
		getBlanks();
		token = getToken(exprIdentifier);
		// The first identifier must equal the expected keyword; otherwise the exception message
		// carries the token that was found.
		if (!token.equals(a.a(""))) {
			throw new DFMParserException(a.a("") + token);
		}
		parseObject(root);
	}

	public class DFMParserException extends Exception {
		private static final long serialVersionUID = 1027037629572429838L;

		public DFMParserException(String mesg) {
			super(mesg);
		}
	}

	/**
	 * At the end of input current keeps the last character rather than being cleared; only
	 * endOfParse records that the end was reached.
	 */
	private void getNext() {
		parseIndex++;
		if (parseIndex < source.length()) {
			current = source.substring(parseIndex, parseIndex + 1);
		} else {
			endOfParse = true;
		}
	}

	/**
	 * If the colon reader returns nothing, the first identifier is stored under the name key and
	 * the next identifier becomes the type; otherwise the first identifier is the type. Each loop
	 * pass then either opens a child, ends this object, or reads an assignment; a repeated
	 * property name overwrites the earlier value in the map.
	 */
	private void parseObject(DFMObject currentObject) throws DFMParserException {
		String property, value;
		property = getToken(exprIdentifier );
		if (getToken(exprColon).equals("")) {
			currentObject.properties.put(a.a(""), property);
			currentObject.type = getToken(exprIdentifier);
		} else {
			currentObject.type = property;
		}
		String token = null;
		do {
			token = getToken(exprPropertyIdentifier);
			if (token.equals(a.a(""))) {
				DFMObject newObject = new DFMObject();
				newObject.parent = currentObject;
				newObject.level = currentObject.level + 1;
				currentObject.objects.add(newObject);
				// The recursive call returns when the child's closing token is read, so this loop
				// resumes with this object's next entry; nesting depth is bounded by the call
				// stack.
				parseObject(newObject);
			} else {
				if (token.equals(a.a(""))) {
					return;
				} else {
					if (!getToken(exprEqual).equals("")) {
						// The message ends with parseIndex, the cursor position where the equal
						// sign was expected.
						throw new DFMParserException(a.a("") + parseIndex);
					}
					value = getValue();
					currentObject.properties.put(token, value);
				}
			}
		} while (!endOfParse);
	}

	/**
	 * Returns null when the first character matches no branch, and that null is stored as the
	 * property value by parseObject.
	 */
	private String getValue() {
		String value = null;
		getBlanks();
		if (current.matches(a.a(""))) {
			value = getToken(exprDigits);
		} else if (current.matches(a.a(""))) {
			value = getToken(exprIdentifier);
		} else if (current.matches(a.a(""))) {
			value = getString(false);
		} else if (current.equals("")) {
			getNext();
			value = getToken(exprSetValue);
			// Steps over the closing character of the set so the next token starts after it.
			getNext();
		} else if (current.equals(a.a(""))) {
			getNext();
			getBlanks();
			if (current.matches(a.a(""))) {
				value = getString(true);
			} else {
				value = getIntegers();
			}
			getNext();
		} else if (current.equals(a.a(""))) {
			getNext();
			value = "";
			// Chunks separated by blanks or line breaks are concatenated with nothing between them
			// until the closing character is reached.
			while (!current.equals(a.a(""))) {
				getBlanks();
				value += getToken(exprHexDigits);
			}
			getNext();
		}
		return value;
	}

	/**
	 * In multiline mode, fragments A and B joined by the separator give "AB", while A followed
	 * directly by B with no separator gives "A\r\nB"; with multiline false fragments are always
	 * joined directly.
	 */
	private String getString(boolean multiline) {
		StringBuilder sbValue = new StringBuilder();
		boolean lastWasValueRead = false;
		String value=null;
		// Reads consecutive quoted and escaped fragments; a separator resets the line break flag
		while (current.matches(a.a(""))) {
			if (multiline && lastWasValueRead) {
				sbValue.append("\r\n");
			}
			lastWasValueRead = true;
			if (current.equals(a.a(""))) {
				value = getQuotedString();
				sbValue.append(value);
			} else if (current.equals("")) {
				value = getEscapedChar();
				sbValue.append(value);
			}
			getBlanks();
			if (current.equals(a.a(""))) {
				lastWasValueRead = false;
				getNext();
				getBlanks();
			}
		}
		return sbValue.toString();
	}

	/**
	 * Skips the marker, reads decimal digits and casts them to one char, so 65 gives "A" and 65601
	 * wraps to 65; no digits makes Integer.parseInt throw NumberFormatException.
	 */
	private String getEscapedChar() {
		getNext();
		int charValue = Integer.parseInt(getToken(exprDigits));
		String value = new Character((char) charValue).toString();
		return value;
	}

	/**
	 * Skips the opening quote, copies every character up to the closing quote, then steps past it,
	 * so the cursor ends just after the string.
	 */
	private String getQuotedString() {
		StringBuilder sbValue = new StringBuilder();
		getNext();
		while (!current.equals(a.a(""))) {
			sbValue.append(current);
			getNext();
		}
		getNext();
		return sbValue.toString();
	}

	/**
	 * The first flag keeps the separator off the front, so numbers 1, 2 and 3 become "1",
	 * separator, "2", separator, "3".
	 */
	private String getIntegers() {
		StringBuilder sbValue = new StringBuilder();
		String value = null;
		boolean first = true;
		while (current.matches(a.a(""))) {
			if (first) {
				first = false;
			} else {
				sbValue.append(a.a(""));
			}
			value = getToken(exprDigits);
			sbValue.append(value);
			getBlanks();
		}
		return sbValue.toString();
	}

	/**
	 * Skips characters matching the blank pattern, stopping at the first other character or at the
	 * end of input.
	 */
	private void getBlanks() {
		String token = null;
		token = current;
		while (token.matches(exprBlankReturns) && !endOfParse) {
			getNext();
			token = current;
		}
	}

	/**
	 * Skips blanks, then collects the longest run of characters matching exprSearch; an empty
	 * result means nothing matched, which callers use as "token not present", and once endOfParse
	 * is set it always returns empty.
	 */
	private String getToken(String exprSearch) {
		getBlanks();
		String token = null;
		StringBuilder sb = new StringBuilder();
		token = current;
		while (token.matches(exprSearch) && !endOfParse) {
			sb.append(current);
			getNext();
			token = current;
		}
		return sb.toString();
	}

	/**
	 * Parses at construction, so an invalid source makes the constructor throw.
	 */
	public DFMParser(String pSourceForm) throws DFMParserException {
		parseIndex = 0;
		current = "";
		source = "";
		load(pSourceForm);
	}

	/**
	 * Leaves root null until load is called; getRoot returns null and toString throws
	 * NullPointerException before then.
	 */
	public DFMParser() {
		parseIndex = 0;
		current = "";
		source = "";
	}

	public DFMObject getRoot() {
		return root;
	}

	public String toString() {
		return root.toString();
	}
}
