/*
 * Builds a Handler from a HandlerType, a numeric id or a name; the id and name overloads map to a
 * HandlerType and call the type overload. A null type gives a null handler. A null key is replaced
 * by a built-in key, which decryptKey derives with Crypto from two Base64 constants.
 */
package com.batch.android.config;

import android.util.Base64;

class HandlerFactory {
    private static final String encodedKey = "RmY5bWJTd2J1U3Jw";

    protected static Handler createHandler(int id) {
        return createHandler(id, null);
    }

    protected static Handler createHandler(int id, String key) {
        // fromId may return null, and the type overload then returns null.
        return createHandler(HandlerType.fromId(id), key);
    }

    protected static Handler createHandler(HandlerType type) {
        return createHandler(type, null);
    }

    protected static Handler createHandler(HandlerType type, String key) {
        if (type == null) {
            return null;
        }
        if (key == null) {
            // no key given: use the built-in one
            key = Crypto.toText(decryptKey());
        }

        switch (type) {
            case STANDARD:
                return new StandardHandler(key);
            case EXTENDED:
                return new ExtendedHandler(key);
            case ALTERNATE:
                return new AlternateHandler(key);
            default:
                // A type without a case here also yields null rather than an exception.
                return null;
        }
    }

    protected static Handler createHandler(String name) {
        return HandlerFactory.createHandler(name, null);
    }

    protected static Handler createHandler(String name, String key) {
        return createHandler(HandlerType.fromName(name), key);
    }

    private static byte[] decryptKey() {
        return Crypto.decrypt(Base64.decode("Rkt2Qg==", Base64.DEFAULT), Base64.decode(encodedKey, Base64.DEFAULT));
    }
}
