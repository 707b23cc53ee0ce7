/*
 * Static string helpers with no state: splitting on the first separator character, parsing
 * numbers, converting between seconds of the day and "hh:mm:ss" text, and joining strings with '@'
 * escaped.
 */
package com.bridarix.impl.util;

public class Op {
	/**
	 * Returns the text before the first c, so "a=b=c" with '=' gives "a". Without c, it returns
	 * the whole string.
	 */
	public static String stringDivide(String string, char c) {
		int n = string.indexOf(c);

		if(n < 0)
			return string;

		return string.substring(0, n);
	}

	/**
	 * This is the counterpart of stringDivide: the same input gives "b=c". Without c, it returns
	 * an empty string.
	 */
	public static String stringRemainder(String string, char c) {
		int n = string.indexOf(c);

		if(n < 0)
			return "";

		return string.substring(n + 1);
	}

	public static int getInt(String string) {
		return Integer.parseInt(string);
	}

	public static long getLong(String string) {
		return Long.parseLong(string);
	}

	/**
	 * Digits build up the current field, and each ':' moves on to the next field. Other characters
	 * are skipped, so "01:02:05" and "1:2:5" both give 3725.
	 */
	public static int getTimeNoTZN(String string) {
		int[] values = new int[3];
		int segment = 0;

		int length = string.length();

		for(int n = 0; n < length; ++n) {
			char c = string.charAt(n);

			if((c >= '0') && (c <= '9'))
				values[segment] = values[segment] * 10 + c - '0';
			else if(c == ':')
				++segment;
		}

		return values[0] * 60*60 + values[1] * 60 + values[2];
	}

	/**
	 * This is the inverse for two-digit fields: 3725 gives hh 1, mm 2 and ss 5, written as
	 * "01:02:05".
	 */
	public static String timeToStringNoTZN(int time) {
		int hh = time / (60 * 60);
		int mm = time % (60 * 60) / 60;
		int ss = (time % (60 * 60)) % 60;

		char[] packed = new char[8];

		packed[0] = (char) ('0' + ((hh - (hh % 10)) / 10));
		packed[1] = (char) ('0' + (hh % 10));
		packed[2] = ':';
		packed[3] = (char) ('0' + ((mm - (mm % 10)) / 10));
		packed[4] = (char) ('0' + (mm % 10));
		packed[5] = ':';
		packed[6] = (char) ('0' + ((ss - (ss % 10)) / 10));
		packed[7] = (char) ('0' + (ss % 10));

		return new String(packed);
	}

    /**
     * Joins the arguments with no separator and writes each '@' as the numeric reference "&#064;".
     */
    public static String obfuscate(String[] args) {
        StringBuilder builder = new StringBuilder(512);
        for (int n = 0; n < args.length; ++n) {
            String string = args[n];

            int length = string.length();

            for (int i = 0; i < length; ++i) {
                char c = string.charAt(i);

                // The character code is written as three zero-padded decimal digits, hundreds
                // first.
                if (c == '@') {
                    builder.append("&#");
                    builder.append((char) ('0' + (c / 100) % 10));
                    builder.append((char) ('0' + (c / 10) % 10));
                    builder.append((char) ('0' + c % 10));
                    builder.append(';');
                } else {
                    builder.append(c);
                }
            }
        }
        return builder.toString();
    }
}
