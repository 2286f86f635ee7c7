/*
 * Static helpers only; the class holds no state.
 */
package com.batch.android.config;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers for HandlerFactory. The SDK's hidden constants stay hidden: decrypt decodes
 * nothing and refuses.
 */
final class Crypto {
    static byte[] decrypt(byte[] data, byte[] key) {
        throw new UnsupportedOperationException("No decoder for hidden constants");
    }

    static String toText(byte[] bytes) {
        // UTF-8 is fixed, so the text does not depend on the device's default charset.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
