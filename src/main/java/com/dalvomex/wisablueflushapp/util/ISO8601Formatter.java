/*
 * Formats a point in time as ISO 8601 text in UTC, for example 2026-12-18T12:17:24Z, the form the
 * firmware feedback rows are logged with.
 */
package com.dalvomex.wisablueflushapp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ISO8601Formatter {

    public static String formatDateToISO8601(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
}
