/*
 * Formats epoch milliseconds as day and abbreviated month in the default locale and time zone,
 * with one formatter per thread.
 */
package com.quanolor.event.network.commands;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalTimeDateOnlyFormatter extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("dd MMM");
    }

    public String format(long time) {
        return get().format(new Date(time));
    }
}
