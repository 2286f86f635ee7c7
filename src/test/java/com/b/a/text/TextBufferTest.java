/*
 * Exercises TextBuffer through its states. It reads a shared source array in place and copies into
 * its own segments on append. It also joins several segments, caches results until the content
 * changes, and hands its buffer back to a BufferRecycler on release.
 */
package com.b.a.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fasterxml.jackson.core.util.BufferRecycler;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class TextBufferTest {
	@Test
	public void sharedSourceIsReadInPlaceUntilAppendedTo() {
		char[] input = "x12.5y".toCharArray();
		TextBuffer text = new TextBuffer(new BufferRecycler());
		// Offset 1 and length 4 pick 12.5 out of x12.5y, and getCharArray returns the caller's own
		// array, uncopied.
		text.setSource(input, 1, 4);
		assertSame(input, text.getCharArray());
		assertEquals(1, text.getSourceStart());
		assertEquals(12.5, text.toDouble(), 0);
		assertEquals(new BigDecimal("12.5"), text.toBigDecimal());

		// Appending moves the text into the buffer's own storage: the later change to input does
		// not show, and the start drops to 0.
		text.append("e1".toCharArray(), 0, 2);
		input[1] = '9';
		assertEquals("12.5e1", text.getString());
		assertEquals(125.0, text.toDouble(), 0);
		assertEquals(0, text.getSourceStart());
	}

	@Test
	public void segmentsJoinInOrder() {
		char[] chars = new char[5000];
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) ('0' + i % 10);
		TextBuffer text = new TextBuffer(null);
		text.setChars(chars, 0, 1000);
		text.append(chars, 1000, 4000); // fills the 1000-char buffer, then grows
		assertEquals(5000, text.size());
		assertEquals(new String(chars), text.getString());
		assertArrayEquals(chars, text.getCharArray());
		assertEquals(new BigDecimal(new String(chars)), text.toBigDecimal());

		// the parser's way: fill the current segment, then ask for the next one
		char[] first = text.getBufferReset();
		Arrays.fill(first, 'a');
		char[] next = text.nextSegment();
		next[0] = 'b';
		// Marks one char of the new segment as used, so the text is the whole first segment
		// followed by b.
		text.setPosition(1);
		assertEquals(new String(first) + "b", text.getString());
		assertEquals(first.length + 1, text.getCharArrayCopy().length);
	}

	@Test
	public void resultsAreCachedUntilTheContentChanges() {
		TextBuffer text = new TextBuffer(null);
		text.setString("12.5");
		assertEquals(new BigDecimal("12.5"), text.toBigDecimal());
		text.setString("abc");
		// The same String both times shows that getString caches its result. Getting abc after
		// 12.5 shows that setString drops the earlier cache.
		assertSame(text.getString(), text.getString());
		char[] chars = text.getCharArray();
		// For text set with setString, the copy is the cached array itself.
		assertSame(chars, text.getCharArrayCopy());
		assertEquals(3, text.size());

		text.setChars("de".toCharArray(), 0, 2);
		assertEquals("de", text.getString());
		text.append("f".toCharArray(), 0, 1);
		assertEquals("def", text.toString());
	}

	@Test
	public void releaseHandsTheBufferBackToTheRecycler() {
		BufferRecycler recycler = new BufferRecycler();
		TextBuffer text = new TextBuffer(recycler);
		char[] buffer = text.getBufferReset();
		// Released twice on purpose. A new TextBuffer on the same recycler then gets the very
		// array that was released.
		text.release();
		text.release();
		assertSame(buffer, new TextBuffer(recycler).getBufferReset());
	}
}
