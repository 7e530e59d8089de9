/*
 * Formats epoch milliseconds as day, abbreviated month and 24-hour time, with one formatter per
 * thread.
 */
package com.quanolor.event.network.commands;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalTimeFormatter extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("dd MMM HH:mm");
    }

    public String format(long time) {
        return get().format(new Date(time));
    }
}
