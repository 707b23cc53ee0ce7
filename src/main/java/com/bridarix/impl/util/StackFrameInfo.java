package com.bridarix.impl.util;

import java.util.regex.Pattern;

/**
 * Stack frame information with formatting capabilities
 */
public class StackFrameInfo {
    public static final String SHORT = "short";
    public static final String LONG = "long";
    public static final String SHORT_FORMAT = "{className}.{methodName}()";
    public static final String LONG_FORMAT = "{className}.{methodName}({shortClassName}:{lineNumber})";

    private static final String CLASS_NAME = Pattern.quote("{className}");
    private static final String METHOD_NAME = Pattern.quote("{methodName}");
    private static final String SHORT_CLASS_NAME = Pattern.quote("{shortClassName}");
    private static final String LINE_NUMBER = Pattern.quote("{lineNumber}");

    private String format;

    private String className;
    private String shortClassName;
    private String methodName;
    private int lineNumber;

    private String classNameEscaped;
    private String shortClassNameEscaped;
    private String methodNameEscaped;

    /**
     * Constructs a stack frame with specified offset using default format, {@value #LONG_FORMAT}. The
     * offset is relative to the current stack frame.
     *
     * @param index the offset relative to the current stack frame
     * @throws IndexOutOfBoundsException if offset is not within the stack bounds
     */
	public StackFrameInfo(int index) {
		// One more frame, this constructor's own call of the other one.
		this(index + 1, null);
	}

	/**
	 * Constructs a stack frame with specified offset and format. The offset is relative to the current
	 * stack frame.
	 *
	 * @param index the offset relative to the current stack frame
     * @param format the format
     * @throws IndexOutOfBoundsException if offset is not within the stack bounds
     */
	public StackFrameInfo(int index, String format) {
		// Index 0 is this constructor, so 1 is its caller; out-of-range indexes throw.
		init(new Exception().getStackTrace()[index]);
		this.format = format == null ? LONG_FORMAT : format;
	}

	/**
	 * Constructs a stack frame for a particular class. The constructed stack frame is the caller
	 * of the outermost instance of the class in the current stack, using default format
	 * {@value #LONG_FORMAT}.
	 *
	 * @param callerClassName the name of the class
	 * @throws NullPointerException if no matching frame is found on the current stack
	 */
	public StackFrameInfo(String callerClassName) {
		this(callerClassName, null);
	}

    /**
	 * Constructs a stack frame for a particular class and format. The constructed stack frame is
	 * the caller of the outermost instance of the class in the current stack.
	 *
	 * @param callerClassName the name of the class
     * @param format the format
	 * @throws NullPointerException if no matching frame is found on the current stack
	 */
	public StackFrameInfo(String callerClassName, String format) {
		StackTraceElement result = null;
		StackTraceElement[] elements = new Exception().getStackTrace();
		// Scanning from the outermost frame finds the earliest call into the class, and the frame
		// after it is its caller. Without a match init receives null and throws
		// NullPointerException.
		for (int i = elements.length - 1; i >= 0; i--) {
			StackTraceElement element = elements[i];
			if (element.getClassName().equals(callerClassName)) {
				int caller = i + 1;
				if (caller < elements.length) {
					result = elements[caller];
					break;
				}
			}
		}
		init(result);
		this.format = format == null ? LONG_FORMAT : format;
	}

	private void init(StackTraceElement element) {
		className = element.getClassName();
		classNameEscaped = escape(className);

		int index = className.lastIndexOf(".");
		shortClassName = index != -1 ? className.substring(index + 1) : className;
		shortClassNameEscaped = escape(shortClassName);

		methodName = element.getMethodName();
		methodNameEscaped = escape(methodName);

		lineNumber = element.getLineNumber();
	}

	private static String escape(String input) {
		// Dollar signs are escaped because the names are used as replaceAll replacements, where
		// "$" would be read as a group reference, e.g. inner class names like "Outer$Inner".
		return input.replaceAll("\\$", "\\\\\\$");
	}

    /**
     * @return the class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * @return the short class name
     */
    public String getShortClassName() {
        return shortClassName;
    }

    /**
     *
     * @return the method name
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * @return the line number
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     *
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * Formats the stack frame with the default format
     *
     * @return the formatted stack frame
     */
    public String format() {
        return format(format);
    }

    /**
     * Formats the stack frame with the specified format
     *
     * @param format the format
     * @return the formatted stack frame
     */
    public String format(String format) {
        // defaults
        if (SHORT.equals(format)) {
            format = SHORT_FORMAT;
        } else if (LONG.equals(format)) {
            format = LONG_FORMAT;
        }
        String result;
        result = format.replaceAll(CLASS_NAME, classNameEscaped);
        result = result.replaceAll(METHOD_NAME, methodNameEscaped);
        result = result.replaceAll(SHORT_CLASS_NAME, shortClassNameEscaped);
        result = result.replaceAll(LINE_NUMBER, Integer.toString(lineNumber));
        return result;
    }

    @Override
    public String toString() {
        return format();
    }
}
