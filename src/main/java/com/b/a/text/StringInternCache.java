/*
 * Maps each string to its JVM-interned instance and remembers the 100 most recently used ones in
 * an access-ordered map that locks on itself.
 */
package com.b.a.text;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StringInternCache extends LinkedHashMap<String, String>
{
    public final static StringInternCache INSTANCE = new StringInternCache();

    private StringInternCache() {
        // The true flag orders entries by access, so eviction drops the least recently used entry.
        super(100, 0.8f, true);
    }

    public String intern(String input) {
        synchronized(this) {
            String result = get(input);
            if (result == null) {
                result = input.intern();
                put(result, result);
            }
            return result;
        }
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
        return size() > 100;
    }
}
