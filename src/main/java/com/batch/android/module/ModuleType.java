/*
 * Lists the module kinds and parses them from their exact constant names.
 */
package com.batch.android.module;

/**
 * Kinds of content module: a viewable ad, and the two ad loading modes whose rules apply to all
 * their ads.
 */
public enum ModuleType {
    VIEWABLE,
    AUTO_LOAD,
    ADS;

    /**
     * @return the type named by the text, or null when there is none
     */
    public static ModuleType fromString(String value) {
        // Unlike valueOf, fromString returns null for unknown or null text instead of throwing;
        // matching is case-sensitive, so "ads" gives null.
        for (ModuleType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
