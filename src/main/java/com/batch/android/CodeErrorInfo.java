/*
 * Immutable holder for the type the server gave a refused code; the type may be null, and toString
 * then prints it as null.
 */
package com.batch.android;

/**
 * Error info the server sends with a refused code.
 */
public final class CodeErrorInfo {
    private final CodeErrorInfoType type;

    public CodeErrorInfo(CodeErrorInfoType type) {
        this.type = type;
    }

    /**
     * @return the type, or null when the server gave none that is known
     */
    public CodeErrorInfoType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "CodeErrorInfo[" + type + "]";
    }
}
