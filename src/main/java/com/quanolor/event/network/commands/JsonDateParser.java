/*
 * Parses and formats server timestamps with one SimpleDateFormat per thread, because
 * SimpleDateFormat is not thread-safe. The pattern's Z expects an RFC 822 offset such as +0200.
 * parseJsonDate never returns null: unparseable input is logged and becomes the current time.
 */
package com.quanolor.event.network.commands;

import com.quanolor.event.GlomperLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JsonDateParser extends ThreadLocal<SimpleDateFormat> {

    private static final GlomperLogger log = GlomperLogger.getLogger();

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    }

    public long parseJsonDateAsLong(final String jsonFormattedDate) {
        return parseJsonDate(jsonFormattedDate).getTime();
    }

    public Date parseJsonDate(final String jsonFormattedDate) {
        SimpleDateFormat sdf = get();
        try {
            return sdf.parse(jsonFormattedDate);
        } catch (ParseException e) {
            log.e(e, "Cannot parse JSON date %s", jsonFormattedDate);
        }
        return new Date();
    }

    public String formatJsonDate(long millis) {
        // Formats in the device's default time zone, using the same pattern used for parsing.
        return get().format(new Date(millis));
    }
}
