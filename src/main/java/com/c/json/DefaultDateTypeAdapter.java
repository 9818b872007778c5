/*
 * Gson adapter that writes a Date as text with the first format in its list. It reads by trying
 * every listed format in order, then ISO 8601, and converts the result to the configured Date
 * subclass. The constructors build that list, always starting with a US-locale format. Both read
 * and write lock on the shared list, since DateFormat instances hold mutable parse state.
 */
package com.c.json;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.JavaVersion;
import com.google.gson.internal.PreJava9DateFormatProvider;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class DefaultDateTypeAdapter extends TypeAdapter<Date> {
    private final Class<? extends Date> dateType;
    /**
     * Order matters: parseDate tries the entries front to back, while write and toString use only
     * index 0.
     */
    private final List<DateFormat> formats = new ArrayList<>();

    public DefaultDateTypeAdapter(Class<? extends Date> dateType, int dateStyle, int timeStyle) {
        this.dateType = checkDateType(dateType);
        // The US entry comes first, so written text does not depend on the default locale. A
        // default-locale entry is added only when that locale differs, which avoids a duplicate.
        this.formats.add(DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.US));
        if (!Locale.getDefault().equals(Locale.US)) {
            this.formats.add(DateFormat.getDateTimeInstance(dateStyle, timeStyle));
        }

        // On Java 9 or later, the format from PreJava9DateFormatProvider is appended as the last
        // style-based fallback for parsing.
        if (JavaVersion.isJava9OrLater()) {
            this.formats.add(PreJava9DateFormatProvider.getUsDateTimeFormat(dateStyle, timeStyle));
        }

    }

    DefaultDateTypeAdapter(Class<? extends Date> dateType, String datePattern) {
        this.dateType = checkDateType(dateType);
        // SimpleDateFormat throws IllegalArgumentException here for an invalid pattern. This
        // constructor adds no Java 9 fallback.
        this.formats.add(new SimpleDateFormat(datePattern, Locale.US));
        if (!Locale.getDefault().equals(Locale.US)) {
            this.formats.add(new SimpleDateFormat(datePattern));
        }

    }

    private static Class<? extends Date> checkDateType(Class<? extends Date> dateType) {
        // The check compares references, so a subclass of an allowed type is rejected too.
        if (dateType != Date.class && dateType != java.sql.Date.class && dateType != Timestamp.class) {
            throw new IllegalArgumentException("Date type must be one of " + Date.class + ", " + Timestamp.class + ", or " + java.sql.Date.class + " but was " + dateType);
        } else {
            return dateType;
        }
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // This lock is shared with parseDate, so formatting and parsing never use one
            // DateFormat at the same time.
            synchronized(this.formats) {
                DateFormat dateFormat = this.formats.get(0);
                String dateFormatAsString = dateFormat.format(value);
                out.value(dateFormatAsString);
            }
        }

    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        } else {
            Date date = this.parseDate(in.nextString());
            if (this.dateType == Date.class) {
                return date;
            }
            if (this.dateType == Timestamp.class) {
                return new Timestamp(date.getTime());
            }
            if (this.dateType != java.sql.Date.class) {
                // Cannot be reached once checkDateType has limited dateType to three classes.
                throw new AssertionError();
            }
            return new java.sql.Date(date.getTime());
        }
    }

    private Date parseDate(String s) {
        synchronized(this.formats) {
            for (DateFormat dateFormat : this.formats) {
                try {
                    // DateFormat.parse(String) succeeds when a leading part of s matches and
                    // ignores the rest, so the first format that matches a prefix wins.
                    return dateFormat.parse(s);
                } catch (ParseException ignored) {
                    // try the next format
                }
            }

            try {
                return ISO8601Utils.parse(s, new ParsePosition(0));
            } catch (ParseException e) {
                // The exception message is the raw input text, with the ISO parse error as its
                // cause.
                throw new JsonSyntaxException(s, e);
            }
        }
    }

    @Override
    public String toString() {
        // Shows the pattern for an adapter built from a pattern, and the format's class name for
        // one built from styles.
        DateFormat defaultFormat = this.formats.get(0);
        if (defaultFormat instanceof SimpleDateFormat) {
            return "DefaultDateTypeAdapter(" + ((SimpleDateFormat)defaultFormat).toPattern() + ')';
        } else {
            return "DefaultDateTypeAdapter(" + defaultFormat.getClass().getSimpleName() + ')';
        }
    }
}
