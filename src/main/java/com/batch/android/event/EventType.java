/*
 * Maps each stored event state to the integer it is saved under, and back again.
 */
package com.batch.android.event;

/**
 * Stored state of an event: NEW (not sent yet), OLD (kept from an earlier run), SENDING, or
 * CUSTOM.
 */
public enum EventType {
    NEW(0),
    OLD(1),
    SENDING(2),
    CUSTOM(3);

    private final int value;

    EventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the type stored under the value, or null when there is none
     */
    public static EventType fromValue(int value) {
        // fromValue does a linear search over the four constants. An unknown stored value such as
        // 7 gives null, so callers must handle a missing type.
        for (EventType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
