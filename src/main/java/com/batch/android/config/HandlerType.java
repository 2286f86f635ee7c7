/*
 * Maps each cryptor kind to a numeric id. Both lookups scan values() in order and return null when
 * nothing matches.
 */
package com.batch.android.config;

/**
 * The cryptor kinds HandlerFactory makes, by id or by name. Any other id or name has none.
 */
enum HandlerType {
    STANDARD(1),
    EXTENDED(2),
    ALTERNATE(3);

    private final int id;

    HandlerType(int id) {
        this.id = id;
    }

    static HandlerType fromId(int id) {
        for (HandlerType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    /**
     * The match ignores case, so "extended" and "EXTENDED" both give EXTENDED; a null name matches
     * nothing.
     */
    static HandlerType fromName(String name) {
        for (HandlerType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
