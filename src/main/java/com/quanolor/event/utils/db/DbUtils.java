package com.quanolor.event.utils.db;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Contains utils functions to work with data base.
 */
public final class DbUtils {
    private DbUtils() {
    }

    /**
     * Creates selection statement.
     * 
     * @param field
     *            field
     * @param sign
     *            compare operator
     * @param values
     *            values, must be distinct values because values from set is
     *            substitute
     * @param conect
     *            logical operator
     * @return sql selection statement
     */
    public static String createSelectionByField(String field,
            String sign, HashSet<Object> values, String conect) {
        // Each value is appended as is, without quoting, so strings must already carry their own
        // quotes; an empty set yields an empty string.
        StringBuilder sb = new StringBuilder();
        Iterator<Object> it = values.iterator();
        while (it.hasNext()) {
            Object value = it.next();
            sb.append(field).append(sign).append(value);
            // Stops before the last value so the connector only ever appears between terms, e.g.
            // "a=1 OR a=2".
            if (!it.hasNext()) {
                break;
            }
            sb.append(' ').append(conect).append(' ');
        }
        return sb.toString();
    }

}
