/*
 * Known refusal causes; CodeErrorInfo holds null for any other.
 */
package com.batch.android;

/**
 * Why the server refused a code. A code it does not know has no type.
 */
public enum CodeErrorInfoType {
    ALREADY_CONSUMED,
    OFFER_EXPIRED
}
