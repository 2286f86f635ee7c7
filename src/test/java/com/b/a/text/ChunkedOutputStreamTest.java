/*
 * Writes random chunks of chosen sizes to ChunkedOutputStream and, after each chunk, compares all
 * its output with a ByteArrayOutputStream fed the same bytes.
 */
package com.b.a.text;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

public class ChunkedOutputStreamTest {
	@Test
	public void bytesComeBackInOrderAcrossGrowingBuffers() {
		ChunkedOutputStream chunked = new ChunkedOutputStream();
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		Random random = new Random(1);
		// first write into the empty buffer, buffer edges at 1000, half-total growth, the 256 kB cap
		int[] sizes = {1, 0, 998, 1, 1, 1000, 1999, 4000, 300000, 700000, 1};
		for (int size : sizes) {
			byte[] bytes = new byte[size];
			random.nextBytes(bytes);
			// Size 1 takes the single-byte write; every other size, including 0, takes the array
			// write.
			if (size == 1) {
				chunked.write(bytes[0]);
			} else {
				chunked.write(bytes);
			}
			expected.write(bytes, 0, size);
			assertArrayEquals(expected.toByteArray(), chunked.toByteArray());
		}
	}
}
