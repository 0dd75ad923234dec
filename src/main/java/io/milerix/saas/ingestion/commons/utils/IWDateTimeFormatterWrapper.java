/*
 * Wraps one SimpleDateFormat pattern so it can travel inside serialized objects and be used from
 * many threads. The formatter itself is not serialized: formatter() builds one copy per thread on
 * demand and applies the current lenient flag before every format or parse. parse turns both null
 * input and ParseException into IllegalArgumentException.
 */
package io.milerix.saas.ingestion.commons.utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses dates with one pattern. Serializable (Spark ships it inside TypeCast/DataType)
 * and safe to share between threads: each thread gets its own SimpleDateFormat.
 */
public class IWDateTimeFormatterWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String pattern;
    private final IWDateTimeFormatters type;
    /**
     * Lenient by default: with yyyy-MM-dd, "2021-13-01" rolls over to 2022-01-01 instead of
     * failing.
     */
    private volatile boolean lenient = true;
    /**
     * The field is transient, so it is null after deserialization and formatter() recreates it; if
     * two threads get here at once, each may build a ThreadLocal and the last one assigned is
     * kept.
     */
    private transient volatile ThreadLocal<SimpleDateFormat> formats;

    public IWDateTimeFormatterWrapper(String pattern) {
        this(pattern, IWDateTimeFormatters.SIMPLE);
    }

    public IWDateTimeFormatterWrapper(String pattern, IWDateTimeFormatters type) {
        this.pattern = pattern;
        this.type = type == null ? IWDateTimeFormatters.SIMPLE : type;
    }

    public String getPattern() {
        return pattern;
    }

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public String format(Date date) {
        return formatter().format(date);
    }

    /**
     * Returns epoch milliseconds. Text the pattern does not match throws IllegalArgumentException.
     */
    public long parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Cannot parse null with pattern " + pattern);
        }
        try {
            // SimpleDateFormat parses from the start of the text and ignores anything left over,
            // so "2021-01-01xyz" parses with yyyy-MM-dd.
            return formatter().parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date \"" + text + "\" for pattern " + pattern, e);
        }
    }

    private SimpleDateFormat formatter() {
        ThreadLocal<SimpleDateFormat> local = formats;
        if (local == null) {
            // Only SIMPLE exists.
            local = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
            formats = local;
        }
        SimpleDateFormat format = local.get();
        // The flag is set on every call so that a setLenient made after a thread's format was
        // built still takes effect.
        format.setLenient(lenient);
        return format;
    }

    @Override
    public String toString() {
        return type + ":" + pattern;
    }
}
