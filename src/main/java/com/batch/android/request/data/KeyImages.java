/*
 * A plain HashMap from key to image bytes, with no added behaviour.
 */
package com.batch.android.request.data;

import java.util.HashMap;

/**
 * Images sent with a batch of events, by key. The SDK's event sends attach none.
 */
public final class KeyImages extends HashMap<String, byte[]> {
    private static final long serialVersionUID = 1L;
}
