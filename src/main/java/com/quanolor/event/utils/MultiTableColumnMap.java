/*
 * Builds a lookup from a cursor's column names to their indexes, keyed as "table.column". A column
 * named "#name" is not mapped itself. It sets the table prefix for the columns that follow it, and
 * a trailing ":N" or ":NN" is removed from names. getColumnIndex throws IllegalArgumentException
 * when a pair has no mapping.
 */
package com.quanolor.event.utils;

import android.database.Cursor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MultiTableColumnMap {

    final Map<String, Integer> map = new HashMap<String, Integer>();

    public MultiTableColumnMap(Cursor cursor) {
        String[] columns = cursor.getColumnNames();
        int size = columns.length;
        String prefix = null;
        String c;
        for (int i = 0; i < size; i++) {
            c = columns[i];
            int length = c.length();
            // Example: columns "#users", "_id", "name:12" map to "users._id" → 1 and "users.name"
            // → 2. Columns before any marker are keyed under "null.", because String.valueOf of a
            // null prefix gives "null".
            if ('#' == c.charAt(0)) {
                prefix = new StringBuilder(String.valueOf(c.substring(1))).append(".").toString();
                continue;
            }
            // strip a trailing ":N" or ":NN" suffix from the column name
            if (Character.isDigit(c.charAt(length - 1)) && ':' == c.charAt(length - 2) || Character.isDigit(c.charAt(length - 1))
                    && Character.isDigit(c.charAt(length - 2)) && ':' == c.charAt(length - 3)) {
                // For "name:12" (length 7), charAt(5) is '1', not ':', so the suffix starts at 4,
                // giving "name". A later column with the same key replaces the earlier index.
                int suffixStart = c.charAt(length - 2) == ':' ? length - 2 : length - 3;
                map.put(new StringBuilder(String.valueOf(prefix)).append(c.substring(0, suffixStart)).toString(), i);
            }
            else map.put(new StringBuilder(String.valueOf(prefix)).append(c).toString(), i);
        }
    }

    public int getColumnIndex(String table, String column) {
        Integer idx = map.get((new StringBuilder(String.valueOf(table)).append(".").append(column)).toString());
        if (idx == null)
            throw new IllegalArgumentException("No mapping for column '" + column + "' in from table '" + table + "'");
        return idx.intValue();
    }

    @Override
    public String toString() {
        return Arrays.toString(map.keySet().toArray(new String[map.size()]));
    }
}
