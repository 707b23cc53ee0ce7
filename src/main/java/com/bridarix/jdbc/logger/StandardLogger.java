/*
 * Writes driver log messages at or above a configured level to a PrintWriter, formatting each one
 * through a %-notation pattern. FormatParser turns a pattern into a Format. It replaces every
 * %name(options) token with a MessageFormat element and records a Param for it, and each Param
 * asks its ParamType for the element text and for the value taken from a Record. A logging call
 * checks the level and picks the logger's own writer, or else the DriverManager writer. It then
 * builds a Record with the current time and caller class name and lets the Format fill the
 * MessageFormat arguments in Param order. One Format, such as FORMAT_DEFAULT, can be held by many
 * loggers, so formatting is synchronized on the MessageFormat and writing on the writer.
 */
package com.bridarix.jdbc.logger;

import com.bridarix.impl.util.StackFrameInfo;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default logger bundled with the driver.
 *
 */
public class StandardLogger implements Logger {

    public static final Level LEVEL_DEFAULT = Level.INFO;
    public static final String PATTERN_DEFAULT =
            "[%date(yyyy-MM-dd HH:mm:ss.SSS)] (%level) (%line(long)) - %message";
    /**
     * Parsed once when the class initializes, into the MessageFormat pattern "[{0,date,yyyy-MM-dd
     * HH:mm:ss.SSS}] ({1}) ({2}) - {3}"; %line(long) becomes a plain {2} because the line type
     * contributes neither a format type nor a style.
     */
    public static final StandardLogger.Format FORMAT_DEFAULT =
            StandardLogger.FormatParser.getInstance().parsePattern(PATTERN_DEFAULT);

    private String loggerName;

    /**
     * Class name handed to StackFrameInfo for every record this logger writes; by default it is
     * this class's own name, and the four-argument log method lets a caller pass a different one
     * per call.
     */
    private String callerClassName;

    private Level level = LEVEL_DEFAULT;

    private Format format = FORMAT_DEFAULT;

    /**
     * May stay null, in which case doLog looks up DriverManager's writer on each call.
     */
    private PrintWriter logWriter;

    private static final String CALLER_CLASS_NAME = StandardLogger.class.getName();

    public StandardLogger() {
        this("com.bridarix.jdbc");
    }

    public StandardLogger(String loggerName) {
        this(loggerName, CALLER_CLASS_NAME);
    }

    public StandardLogger(String loggerName, String callerClassName) {
        this.loggerName = loggerName;
        this.callerClassName = callerClassName;
    }

    public String getName() {
        return loggerName;
    }

    public boolean isErrorEnabled() {
        return isLevelEnabled(Level.ERROR);
    }

    public boolean isWarnEnabled() {
        return isLevelEnabled(Level.WARN);
    }

    public boolean isInfoEnabled() {
        return isLevelEnabled(Level.INFO);
    }

    public boolean isDebugEnabled() {
        return isLevelEnabled(Level.DEBUG);
    }

    public boolean isTraceEnabled() {
        return isLevelEnabled(Level.TRACE);
    }

    public boolean isLevelEnabled(Level level) {
        // Relies on Level's declaration order: a request is enabled when the configured level's
        // ordinal is at least the requested one, so the order of the constants in Level decides
        // which levels count as more verbose.
        return this.level.compareTo(level) >= 0;
    }

    /**
     * @return log writer to use
     */
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    /**
     * Set log writer
     *
     * @param logWriter
     */
    public void setLogWriter(PrintWriter logWriter) {
        this.logWriter = logWriter;
    }

    public String getPattern() {
        return format.getPattern();
    }

    /**
     * Set formatting pattern
     *
     * @param pattern
     */
    public void setPattern(String pattern) {
        // A null pattern restores the default format. An unknown %name, or options on a type that
        // takes none, throws IllegalArgumentException from the parser before setFormat runs, so
        // the current format stays in place.
        setFormat(pattern != null ? FormatParser.getInstance().parsePattern(pattern)
                : FORMAT_DEFAULT);
    }

    /**
     * @return formatting pattern
     */
    public Format getFormat() {
        return format;
    }

    /**
     * Set formatting pattern using the specified {@link Format}.
     *
     * @param format
     */
    public void setFormat(Format format) {
        // Null falls back to FORMAT_DEFAULT, so format is never null; getPattern, toString and
        // doLog dereference it without a check.
        this.format = format != null ? format : FORMAT_DEFAULT;
    }

    /**
     * Set logging level
     *
     * @param level
     */
    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * @return logging level
     */
    public Level getLevel() {
        return level;
    }

    public void error(String message) {
        log(Level.ERROR, callerClassName, message, null);
    }

    public void error(String message, Throwable failure) {
        log(Level.ERROR, callerClassName, message, failure);
    }

    public void warn(String message) {
        log(Level.WARN, callerClassName, message, null);
    }

    public void warn(String message, Throwable failure) {
        log(Level.WARN, callerClassName, message, failure);
    }

    public void info(String message) {
        log(Level.INFO, callerClassName, message, null);
    }

    public void info(String message, Throwable failure) {
        log(Level.INFO, callerClassName, message, failure);
    }

    public void debug(String message) {
        log(Level.DEBUG, callerClassName, message, null);
    }

    public void debug(String message, Throwable failure) {
        log(Level.DEBUG, callerClassName, message, failure);
    }

    public void trace(String message) {
        log(Level.TRACE, callerClassName, message, null);
    }

    public void trace(String message, Throwable failure) {
        log(Level.TRACE, callerClassName, message, failure);
    }

    public void log(Level level, String message, Throwable failure) {
        log(level, callerClassName, message, failure);
    }

    /**
     * Filtering happens here, before any Date, Record or StackFrameInfo is created, so a disabled
     * level costs only the comparison.
     */
    public void log(Level level, String callerClassName, String message, Throwable failure) {
        if (!isLevelEnabled(level)) {
            return;
        }
        doLog(level, callerClassName, message, failure);
    }

    protected void doLog(Level level, String callerClassName, String message, Throwable failure) {
        PrintWriter writer = getLogWriter();
        if (writer == null) {
            // Looked up again on every call rather than cached, so a writer set on DriverManager
            // later is picked up.
            writer = DriverManager.getLogWriter();
        }
        // With neither writer set, the message and any failure are dropped without error.
        if (writer == null) {
            return;
        }

        // The date is taken when the message is logged, and the whole line is formatted before the
        // writer is locked.
        String result = format.format(new Record(level, new Date(), message,
                new StackFrameInfo(callerClassName)));
        // Locking the writer keeps the message line and its stack trace together when several
        // threads share one writer; the flush makes each record visible at once.
        synchronized (writer) {
            writer.println(result);
            if (failure != null) {
                failure.printStackTrace(writer);
            }
            writer.flush();
        }
    }

    /**
     * Formatting parameter of a specific {@link com.bridarix.jdbc.logger.StandardLogger.ParamType}
     * with the optional additional options.
     *
     */
    public static class Param {

        private final ParamType paramType;

        /**
         * Position of this parameter's value in the MessageFormat argument array; the parser
         * numbers params 0, 1, 2 and so on in order of appearance.
         */
        private final int index;

        /**
         * Raw text between the parentheses of %name(...): empty for "()", null when no parentheses
         * follow.
         */
        private final String options;

        /**
         * Create this formatting parameter with the specified {@link ParamType}, parameter index
         * and options.
         *
         * @param paramType
         * @param index
         * @param options
         */
        public Param(ParamType paramType, int index, String options) {
            this.paramType = paramType;
            this.index = index;
            this.options = options;
        }

        /**
         * @return parameter index
         */
        public int getIndex() {
            return index;
        }

        /**
         * @return parameter options
         */
        public String getOptions() {
            return options;
        }

        /**
         * @param record
         * @return get formatting argument for the specified formatting {@link Record}.
         */
        public Object getFormatArgument(Record record) {
            return paramType.getFormatArgument(this, record);
        }

        /**
         * @return format element appearing in the MessageFormat
         */
        public String getFormatElement() {
            // Builds "{index[,type][,style]}". For example, %date at index 0 without options gives
            // "{0,date,yyyy-MM-dd HH:mm:ss.SSS}", %date(yyyy-MM-dd) gives "{0,date,yyyy-MM-dd}",
            // and %level at index 1 gives "{1}".
            StringBuilder buffer = new StringBuilder();
            buffer.append("{").append(index);
            // getFormatType checks the options again and throws IllegalArgumentException if the
            // type does not accept them.
            String formatType = paramType.getFormatType(this);
            if (formatType != null) {
                buffer.append(",").append(formatType);
            }
            String formatStyle = paramType.getFormatStyle(this);
            if (formatStyle != null) {
                buffer.append(",").append(formatStyle);
            }
            buffer.append("}");
            return buffer.toString();
        }

        public String toString() {
            return getFormatElement();
        }

        /**
         * Equality covers type, index and options, so two Formats parsed from the same pattern
         * compare equal through their params.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Param param = (Param) o;
            if (index != param.index) {
                return false;
            }
            if (options != null ? !options.equals(param.options) : param.options != null) {
                return false;
            }
            if (paramType != null ? !paramType.equals(param.paramType) : param.paramType != null) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int result = paramType != null ? paramType.hashCode() : 0;
            result = 31 * result + index;
            result = 31 * result + (options != null ? options.hashCode() : 0);
            return result;
        }
    }

    /**
     * Type of the parameter specified in formatting pattern.
     *
     */
    public abstract static class ParamType {

        public static final String DATE_FORMAT_STYLE = "yyyy-MM-dd HH:mm:ss.SSS";

        /**
         * Takes no options, so even "%level()" fails: its empty options string is non-null.
         */
        public static final ParamType LEVEL = new ParamType("level", null, null, false) {
            public Object getFormatArgument(Param param, Record record) {
                return record.getLevel();
            }
        };

        /**
         * Date options are the date style, so %date(yyyy-MM-dd) prints the day only; without
         * options the fixed full timestamp style is used.
         */
        public static final ParamType DATE = new ParamType("date", "date", DATE_FORMAT_STYLE, true) {
            public Object getFormatArgument(Param param, Record record) {
                return record.getDate();
            }
        };

        /**
         * Inserted as a plain MessageFormat argument; a null message is rendered as the text
         * "null".
         */
        public static final ParamType MESSAGE = new ParamType("message", null, null, false) {
            public Object getFormatArgument(Param param, Record record) {
                return record.getMessage();
            }
        };

        /**
         * Accepts options but overrides getFormatStyle to return null, so the options never reach
         * the MessageFormat element. They are passed to StackFrameInfo.format when the argument is
         * built, and with a null format type too the element is a plain "{n}".
         */
        public static final ParamType LINE = new ParamType("line", null, null, true) {
            public String getFormatStyle(Param param) {
                return null;
            }

            public Object getFormatArgument(Param param, Record record) {
                StackFrameInfo stackFrameInfo = record.getStackFrameInfo();
                String options = param.getOptions();
                return options != null ? stackFrameInfo.format(options) : stackFrameInfo.format();
            }
        };

        private final String name;

        private final String formatType;

        private final String formatStyle;

        private final boolean supportOptions;

        /**
         * supportOptions decides whether %name(...) is allowed; formatType and formatStyle are the
         * defaults placed in the MessageFormat element.
         */
        public ParamType(String name, String formatType, String formatStyle, boolean supportOptions) {
            this.name = name;
            this.formatType = formatType;
            this.formatStyle = formatStyle;
            this.supportOptions = supportOptions;
        }

        public String getName() {
            return name;
        }

        public String getFormatType(Param param) {
            // Validation also happens here, so a Param built through its constructor with
            // unsupported options fails when its element text is built.
            checkOptions(param.getOptions());
            return formatType;
        }

        public String getFormatStyle(Param param) {
            checkOptions(param.getOptions());
            // Options replace the default style, so for DATE the text inside the parentheses
            // becomes the date pattern.
            return param.getOptions() != null ? param.getOptions() : formatStyle;
        }

        protected void checkOptions(String options) {
            if (options != null && !isSupportOptions()) {
                throw new IllegalArgumentException(String.format("Param type '%s' doesn't support"
                        + " options {%s}", name, options));
            }
        }

        public abstract Object getFormatArgument(Param param, Record record);

        public Param getParam(int index, String options) {
            // Checked before the Param exists, so the parser rejects bad options at parse time.
            checkOptions(options);
            return new Param(this, index, options);
        }

        public boolean isSupportOptions() {
            return supportOptions;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Each built-in constant is its own anonymous subclass, so a built-in type equals only
            // itself; two instances of the same class compare by name alone.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ParamType that = (ParamType) o;

            if (name != null ? !name.equals(that.name) : that.name != null) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }
    }

    /**
     * Message format of the string composed of output parameters.
     *
     */
    public static class Format {

        private static final FieldPosition POSITION = new FieldPosition(0);

        /**
         * Pattern of {@link Record} being formatted specified with % notation, e.g.
         * %level, %date(yyyy-MM-dd).
         */
        private String pattern;

        /**
         * List of parameters, e.g. %date.
         */
        private Collection<Param> params;

        /**
         * Format compatible with {@link MessageFormat}, e.g. [{0,date,yyyy-MM-dd}] {1}.
         */
        private String format;

        /**
         * Message format based on {@link #format}.
         */
        private MessageFormat messageFormat;

        /**
         * Create the format to be used with {@link MessageFormat}.
         *
         * @param pattern
         * @param params
         * @param format
         */
        public Format(String pattern, Collection<Param> params, String format) {
            this.pattern = pattern;
            this.params = params;
            this.format = format;
            // An invalid element, such as an illegal date pattern in %date options, makes this
            // constructor throw IllegalArgumentException, so parsePattern fails too.
            this.messageFormat = new MessageFormat(format);
        }

        /**
         * @return format pattern
         */
        public String getPattern() {
            return pattern;
        }

        /**
         * Format the specified logging {@link com.bridarix.jdbc.logger.StandardLogger.Record}
         * according to the {@link #format}.
         *
         * @param record
         * @return formatted {@link com.bridarix.jdbc.logger.StandardLogger.Record}
         */
        public String format(Record record) {
            // Arguments are filled in the iteration order of params, which has to match each
            // Param's index; the parser ensures this by adding params to an ArrayList in index
            // order.
            Object[] arguments = new Object[params.size()];
            int index = 0;
            for (Param param : params) {
                arguments[index++] = param.getFormatArgument(record);
            }
            StringBuffer result = new StringBuffer();
            // MessageFormat and its date format are not thread-safe, and loggers share a Format.
            synchronized (messageFormat) {
                messageFormat.format(arguments, result, POSITION);
            }
            return result.toString();
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Format format = (Format) o;
            // messageFormat is left out because it is built from format.
            if (this.format != null ? !this.format.equals(format.format) : format.format != null) {
                return false;
            }
            if (params != null ? !params.equals(format.params) : format.params != null) {
                return false;
            }
            if (pattern != null ? !pattern.equals(format.pattern) : format.pattern != null) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int result = pattern != null ? pattern.hashCode() : 0;
            result = 31 * result + (params != null ? params.hashCode() : 0);
            result = 31 * result + (format != null ? format.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Format{" + "pattern='" + pattern + '\'' + ", params=" + params + ", format="
                    + format + '}';
        }
    }

    /**
     * Formatting parser. It converts the format specified with % notation
     * e.g. [%date(yyyy-MM-dd)] (%level) %message into the {@link Format}.
     *
     */
    public static class FormatParser {

        /**
         * Pattern used to search for parameters in the format pattern.
         */
        private static final Pattern PARAM = Pattern.compile("%(\\w+)(\\(([^)]*)\\))?");

        /**
         * Singleton instance.
         */
        private static final FormatParser INSTANCE = new FormatParser();

        /**
         * The one parser behind FORMAT_DEFAULT, setPattern and the factory, so every parse sees
         * the same set of registered types.
         */
        public static FormatParser getInstance() {
            return INSTANCE;
        }

        /**
         * Parameter types supported by this format parser, keyed by name.
         */
        private final Map<String, ParamType> paramTypes;

        private FormatParser() {
            // Registers the four built-in types by name.
            this.paramTypes = new HashMap<String, ParamType>();
            addParamType(ParamType.DATE);
            addParamType(ParamType.LEVEL);
            addParamType(ParamType.LINE);
            addParamType(ParamType.MESSAGE);
        }

        public void addParamType(ParamType paramType) {
            // Replaces any type already registered under the same name; because the parser is
            // shared, the type applies to every later parsePattern call.
            paramTypes.put(paramType.getName(), paramType);
        }

        public Format parsePattern(String pattern) {
            // PARAM matches "%" plus word characters as the name, optionally followed by "(...)"
            // whose text cannot contain ')'.
            Matcher matcher = PARAM.matcher(pattern);
            StringBuffer format = new StringBuffer();
            Collection<Param> params = new ArrayList<Param>();

            int index = 0;
            while (matcher.find()) {
                String name = matcher.group(1);
                ParamType paramType = paramTypes.get(name);
                // An unknown name aborts the whole parse, and no Format is created.
                if (paramType == null) {
                    throw new IllegalArgumentException(String.format("Unsupported param type %s",
                            name));
                }
                // This regex always has three groups, so options is group 3: null without
                // parentheses, "" for "()".
                String options = matcher.groupCount() == 3 ? matcher.group(3) : null;
                Param param = paramType.getParam(index++, options);
                // appendReplacement copies the literal text before the token and then the element.
                // For example, "(%level) %message" becomes "({0}) {1}" with LEVEL at index 0 and
                // MESSAGE at index 1.
                matcher.appendReplacement(format, param.getFormatElement());
                params.add(param);
            }

            // Copies whatever literal text follows the last token.
            matcher.appendTail(format);

            return new Format(pattern, params, format.toString());
        }
    }

    /**
     * Non-formatted log record. It stores the level, date, message and stack frame information to
     * be formatted by the {@link com.bridarix.jdbc.logger.StandardLogger.Format}.
     *
     */
    static class Record {

        private Level level;

        private Date date;

        private String message;

        private final StackFrameInfo stackFrameInfo;

        /**
         * Holds one call's values between doLog and Format.format; the date is the time of the
         * logging call.
         */
        public Record(Level level, Date date, String message, StackFrameInfo stackFrameInfo) {
            this.level = level;
            this.date = date;
            this.message = message;
            this.stackFrameInfo = stackFrameInfo;
        }

        public Level getLevel() {
            return level;
        }

        public Date getDate() {
            return date;
        }

        public String getMessage() {
            return message;
        }

        public StackFrameInfo getStackFrameInfo() {
            return stackFrameInfo;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Record record = (Record) o;

            if (date != null ? !date.equals(record.date) : record.date != null) {
                return false;
            }
            // Level is an enum, so compared by identity.
            if (level != record.level) {
                return false;
            }
            if (message != null ? !message.equals(record.message) : record.message != null) {
                return false;
            }
            if (stackFrameInfo != null ? !stackFrameInfo.equals(record.stackFrameInfo)
                    : record.stackFrameInfo != null) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            int result = level != null ? level.hashCode() : 0;
            result = 31 * result + (date != null ? date.hashCode() : 0);
            result = 31 * result + (message != null ? message.hashCode() : 0);
            result = 31 * result + (stackFrameInfo != null ? stackFrameInfo.hashCode() : 0);
            return result;
        }
    }

    /**
     * Compares name, level and format only; loggers that differ just in writer or caller class
     * name are equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StandardLogger that = (StandardLogger) o;

        if (loggerName != null ? !loggerName.equals(that.loggerName) : that.loggerName != null) {
            return false;
        }
        if (level != that.level) {
            return false;
        }
        if (format != null ? !format.equals(that.format) : that.format != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = loggerName != null ? loggerName.hashCode() : 0;
        result = 31 * result + (level != null ? level.hashCode() : 0);
        result = 31 * result + (format != null ? format.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Safe to dereference format because setFormat never stores null.
        return "StandardLogger{" + "loggerName='" + loggerName + '\'' + ", level=" + level
                + ", pattern=" + format.getPattern() + '}';
    }
}
