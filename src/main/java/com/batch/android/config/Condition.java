/*
 * Plain holder with public mutable fields. The constructor sets all three fields, and nothing
 * checks that value fits type.
 */
package com.batch.android.config;

/**
 * A device condition the server asks about: an installed app (APP, value is a package name) or an
 * openable URI (SCHEME, value is the URI).
 */
public final class Condition {
    public enum Type {
        APP,
        SCHEME
    }

    public String name;

    public String value;

    public Type type;

    public Condition(String name, String value, Type type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }
}
