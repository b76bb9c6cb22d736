package com.dravotec.pp.tibco.stdfio.decode;

/**
 * Decodes a text, undoing the escapes of TibcoFromPilotEncoder.safeString. With a prefix length,
 * the text is what follows the prefix, such as the Base64 text of a binary value.
 */
public class StringDecoder extends TibcoDecoder {

	private final int prefixLength;

	public StringDecoder(boolean throwIfInvalid) {
		this(throwIfInvalid, 0);
	}

	public StringDecoder(boolean throwIfInvalid, int prefixLength) {
		super(throwIfInvalid);
		this.prefixLength = prefixLength;
	}

	@Override
	protected Object parse(String value) {
		// A value shorter than prefixLength throws and counts as invalid.
		String escaped = value.substring(prefixLength);
		StringBuilder text = new StringBuilder(escaped.length());
		for (int i = 0; i < escaped.length(); i++) {
			char c = escaped.charAt(i);
			// A backslash before s, n or r gives a semicolon, a newline or a CR. Before any other
			// character it gives that character, and a final lone backslash stays.
			if (c == '\\' && i + 1 < escaped.length()) {
				c = escaped.charAt(++i);
				c = c == 's' ? ';' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			text.append(c);
		}
		return text.toString();
	}
}
