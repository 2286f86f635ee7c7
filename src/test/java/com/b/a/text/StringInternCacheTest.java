/*
 * Checks that the shared intern cache holds at most 100 strings and evicts the least recently used
 * one.
 */
package com.b.a.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringInternCacheTest {
	@Test
	public void keepsTheHundredMostRecentlyUsed() {
		// INSTANCE is shared by all tests, so it is cleared first.
		StringInternCache cache = StringInternCache.INSTANCE;
		cache.clear();
		assertSame("name", cache.intern(new String("name")));
		for (int i = 1; i < 100; i++)
			cache.intern("key" + i);
		cache.intern(new String("name")); // used again, so key1 is now the eldest
		cache.intern("key100");
		assertEquals(100, cache.size());
		assertTrue(cache.containsKey("name"));
		assertFalse(cache.containsKey("key1"));
		assertTrue(cache.containsKey("key2"));
	}
}
