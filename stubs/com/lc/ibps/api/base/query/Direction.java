/* Stand-in for the IBPS platform class of this name. */
package com.lc.ibps.api.base.query;

public enum Direction {
    ASC, DESC;

    public static Direction fromString(String value) {
        return valueOf(value.toUpperCase());
    }
}
