package com.b.a.text;

import com.fasterxml.jackson.core.util.BufferRecycler;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Content lives in one of three places. It can be a slice of a caller's array (sourceStart >= 0),
 * a cached String or char[], or the segments plus currentBuffer. Getters check these in that
 * order.
 */
public final class TextBuffer
{
    private final BufferRecycler pool;

    public TextBuffer(BufferRecycler pool) {
        this.pool = pool;
    }

    private final char[] allocate(int suggestedSize) {
        // Without a pool, buffers are at least 1000 chars, even for a suggested size of 0.
        return pool != null ? pool.allocCharBuffer(BufferRecycler.CHAR_TEXT_BUFFER, suggestedSize) : new char[Math.max(suggestedSize, 1000)];
    }

    // Shared input buffer; stored here in case some input can be returned
    // as is, without being copied to collector's own buffers.
    private char[] sourceBuffer;

    /**
     * Offset of the shared text in {@link #sourceBuffer}, or -1 when no shared input is used
     */
    private int sourceStart;

    private int sourceLength;

    /**
     * List of segments prior to currently active segment.
     */
    private ArrayList<char[]> segments;

    /**
     * Flag that indicates whether {@link #segments} is not empty
     */
    private boolean segmented = false;

    /**
     * Amount of characters in segments in {@link #segments}
     */
    private int segmentedLength;

    /**
     * Segment that characters are currently appended to
     */
    private char[] currentBuffer;

    /**
     * Pointer to next available char in {@link #currentBuffer}
     */
    private int position;

    // Caching of results

    private String cachedString;

    /**
     * Temporary buffer that is needed if accessed as raw character array.
     */
    private char[] cachedChars;

    public void release() {
        if (pool == null) {
            reset();
        } else {
            // Hands currentBuffer back to the pool only once. It is cleared first, so a second
            // release does nothing more.
            if (this.currentBuffer != null) {
                reset();
                char[] tmp = this.currentBuffer;
                this.currentBuffer = null;
                pool.releaseCharBuffer(BufferRecycler.CHAR_TEXT_BUFFER, tmp);
            }
        }
    }

    public void setPosition(int pos) {
        // Only moves the write position. Cached results, segments and shared input are left as
        // they are.
        this.position = pos;
    }

    public void setString(String v) {
        sourceBuffer = null;
        sourceStart = -1;
        sourceLength = 0;

        // Content becomes the string itself. currentBuffer is kept for later reuse, and the shared
        // slice is dropped so size() reads the string.
        cachedString = v;
        cachedChars = null;
        if (segmented) {
            clearSegments();
        }
        position = 0;
    }

    /**
     * Uses a part of the given buffer as content, without copying it.
     *
     * @param buf Input buffer that contains the textual content to share
     * @param offset Position of the first character in buffer
     * @param len Length of the textual content, in characters
     */
    public void setSource(char[] buf, int offset, int len) {
        // Nothing is copied. The caller's array backs the content until something is appended or
        // the content is replaced.
        cachedString = null;
        cachedChars = null;
        this.sourceBuffer = buf;
        this.sourceStart = offset;
        this.sourceLength = len;
        if (segmented) {
            clearSegments();
        }
    }

    public void reset() {
        sourceStart = -1; // only 'real' buffered input has non-negative value
        position = 0;
        sourceLength = 0;
        sourceBuffer = null;
        cachedString = null;
        cachedChars = null;
        if (segmented) {
            clearSegments();
        }
    }

    public void setChars(char[] chars, int offset, int length) {
        sourceBuffer = null;
        sourceStart = -1; // only 'real' buffered input has non-negative value
        sourceLength = 0;

        cachedString = null;
        cachedChars = null;
        if (segmented) {
            clearSegments();
        } else if (currentBuffer == null) {
            // Allocated with length as a hint. append() adds segments when the array is smaller.
            currentBuffer = allocate(length);
        }

        segmentedLength = 0;
        position = 0;
        append(chars, offset, length);
    }

    /**
     * @return Number of characters currently in this text buffer
     */
    public int size() {
        // The checks follow the same order as the getters. Shared input wins, then cached chars,
        // then the cached string.
        if (sourceStart >= 0) { // shared copy from input buf
            return sourceLength;
        }
        if (cachedChars != null) {
            return cachedChars.length;
        }
        if (cachedString != null) {
            return cachedString.length();
        }
        // local segmented buffers
        return segmentedLength + position;
    }

    public void append(char[] chars, int offset, int length) {
        // Can't append to shared text buffer?
        if (sourceStart >= 0) { copyToBuffer(length);
        }

        cachedString = null;
        cachedChars = null;

        // Room in current buffer? Can just copy then
        final char[] myBuffer = currentBuffer;
        final int max = myBuffer.length - this.position;

        if (max >= length) {
            System.arraycopy(chars, offset, myBuffer, this.position, length);
            this.position += length;
        } else {

            // Fills the rest of the current segment before growing, so every stored segment is
            // full. growBuffer() and size() rely on that.
            if (max > 0) {
                System.arraycopy(chars, offset, myBuffer, position, max);
                offset += max;
                length -= max;
            }
            do {
                growBuffer(length);
                // A capped segment can be smaller than what remains, so the loop repeats. With a
                // full 1000-char segment and 5000 chars left, the next segment has 6000 chars.
                int amount = Math.min(currentBuffer.length, length);
                System.arraycopy(chars, offset, currentBuffer, 0, amount);
                position += amount;
                offset += amount;
                length -= amount;
            } while (length > 0);
        }
    }

    public int getSourceStart() {
        return sourceStart >= 0 ? sourceStart : 0;
    }

    public char[] getCharArray() {
        // Returns the caller's own array, so callers must start reading at getSourceStart().
        if (sourceStart >= 0) {
            return sourceBuffer;
        }

        if (cachedChars != null) {
            return cachedChars;
        }

        if (cachedString != null) {
            return (cachedChars = cachedString.toCharArray());
        }
        if (!segmented) {
            return currentBuffer;
        }

        // Segmented content is merged into a new array. It is cached until the next change.
        return getCharArrayCopy();
    }

    public String getString() {
        if (cachedString == null) {
            // Ok; maybe we have array to convert from?
            if (cachedChars != null) {
                cachedString = new String(cachedChars);
            } else { // nope, have some segments
                // Has shared buffer?
                if (sourceStart >= 0) {
                    // An empty shared slice gives the empty literal without creating a String.
                    if (sourceLength < 1) {
                        return (cachedString = "");
                    }
                    cachedString = new String(sourceBuffer, sourceStart, sourceLength);
                } else {
                    int segLen = segmentedLength;
                    int currLen = position;

                    if (segLen == 0) { // only current segment, just need to copy
                        cachedString = (currLen == 0) ? "" : new String(currentBuffer, 0, currLen);
                    } else { // need to consolidate, more expensive
                        // The capacity is known in advance, so stored segments are appended whole
                        // and the current one up to position.
                        StringBuilder sb = new StringBuilder(segLen + currLen);
                        // First stored segments
                        if (segments != null) {
                            for (int i = 0, len = segments.size(); i < len; ++i) {
                                char[] curr = segments.get(i);
                                sb.append(curr, 0, curr.length);
                            }
                        }
                        // And finally, current segment:
                        sb.append(currentBuffer, 0, position);
                        cachedString = sb.toString();
                    }
                }
            }
        }
        return cachedString;
    }

    public char[] getCharArrayCopy() {
        char[] result = cachedChars;
        if (result == null) {
            cachedChars = result = buildCharArray();
        }
        return result;
    }

    public BigDecimal toBigDecimal() {
        // Ok, better just use char[] if it's there:
        BigDecimal result;
        // Uses chars or a String that already exist. Only merged content is copied.
        if (cachedChars != null) {
            result = new BigDecimal(cachedChars);
        } else if (cachedString != null) {
            result = new BigDecimal(cachedString);
        } else if (sourceStart >= 0) {
            result = new BigDecimal(sourceBuffer, sourceStart, sourceLength);
        } else if (segmentedLength == 0) {
            result = new BigDecimal(currentBuffer, 0, position);
        } else { // need to consolidate, bit expensive
            result = new BigDecimal(getCharArrayCopy());
        }
        return result;
    }

    public double toDouble() {
        return com.fasterxml.jackson.core.io.NumberInput.parseDouble(getString(), false);
    }

    /**
     * Method for making sure that the current buffer has some space for appending.
     * This may be either an existing buffer with space, or newly allocated buffer.
     *
     * @return Buffer that can be appended at this point
     */
    public char[] getCurrentBuffer() {
        // The shared input is copied and room for one more char is ensured, so the returned buffer
        // can be written at position.
        if (sourceStart >= 0) { // shared input has to be copied before appending
            copyToBuffer(1);
        } else {
            char[] curr = currentBuffer;
            if (curr == null) {
                currentBuffer = allocate(0);
            } else if (position >= curr.length) {
                growBuffer(1);
            }
        }
        return currentBuffer;
    }

    /**
     * Clears the content and returns the current buffer, allocating it if needed.
     */
    public final char[] getBufferReset() {
        // same state as after reset()
        sourceStart = -1;
        position = 0;
        sourceLength = 0;
        sourceBuffer = null;
        cachedString = null;
        cachedChars = null;
        if (segmented) {
            clearSegments();
        }
        // The existing buffer is reused when there is one. A buffer is allocated only the first
        // time.
        char[] buf = currentBuffer;
        if (buf == null) {
            currentBuffer = buf = allocate(0);
        }
        return buf;
    }

    /**
     * @return Current position in the current buffer
     */
    public int getPosition() {
        return position;
    }

    /**
     * Moves the current segment to the stored segments and starts a new, larger one.
     *
     * @return The new, empty segment
     */
    public char[] nextSegment() {
        if (segments == null) {
            segments = new ArrayList<char[]>();
        }
        segmented = true;
        // The whole length of the old segment is counted, so the caller must have filled it. The
        // new size is 1.5 times the old one, capped at 262144. For example, 1000 becomes 1500.
        segments.add(currentBuffer);
        int oldLen = currentBuffer.length;
        segmentedLength += oldLen;
        char[] curr = allocateChars(Math.min(oldLen + (oldLen >> 1), 256 * 1024));
        position = 0;
        currentBuffer = curr;
        return curr;
    }

    /**
     * Drops all stored segments and empties the current one.
     */
    private final void clearSegments() {
        segmented = false;
        // The list is kept for reuse. currentBuffer is kept, but position restarts at 0.
        segments.clear();
        position = segmentedLength = 0;
    }

    /**
     * Copies the shared input into the current buffer, leaving room for the given number of extra chars.
     */
    private void copyToBuffer(int needExtra) {
        int sharedLen = sourceLength;
        // Shared fields are cleared before copying, so from here on the content lives in local
        // buffers.
        sourceLength = 0;
        char[] inputBuf = sourceBuffer;
        sourceBuffer = null;
        int start = sourceStart;
        sourceStart = -1;

        int needed = sharedLen + needExtra;
        // The current buffer is reused when it holds the shared text plus needExtra. With 20
        // shared chars and 1 extra, at least 21 are needed.
        if (currentBuffer == null || needed > currentBuffer.length) {
            currentBuffer = allocate(needed);
        }
        if (sharedLen > 0) {
            System.arraycopy(inputBuf, start, currentBuffer, 0, sharedLen);
        }
        segmentedLength = 0;
        position = sharedLen;
    }

    /**
     * Method called to grow internal buffers so that they can hold at least the given number
     * of chars.
     */
    private void growBuffer(int i) {
        if (segments == null) {
            segments = new ArrayList<char[]>();
        }
        char[] curr = currentBuffer;
        segmented = true;
        segments.add(curr);
        // Counts the full segment length, so the current segment must be full when this is called.
        // The new size is the old one plus the larger of half of it or i, capped at 262144.
        segmentedLength += curr.length;
        int currLen = curr.length;
        // Grow by half of the current segment, or by the needed amount if that is larger
        int addition = currLen >> 1;
        if (addition < i) {
            addition = i;
        }
        curr = allocateChars(Math.min(256 * 1024, currLen + addition));
        position = 0;
        currentBuffer = curr;
    }

    private char[] buildCharArray() {
        char result[];
        if (cachedString != null) {
            result = cachedString.toCharArray();
        } else if (sourceStart >= 0) {
            int len = sourceLength;
            if (len < 1) {
                // Empty content returns the shared EMPTY_CHARS, so callers must not write into the
                // result.
                return EMPTY_CHARS;
            }
            result = allocateChars(len);
            System.arraycopy(sourceBuffer, sourceStart, result, 0, len);
        } else {
            int size = size();
            if (size < 1) {
                return EMPTY_CHARS;
            }
            int offset = 0;
            result = allocateChars(size);
            if (segments != null) { // longer segmented processing needed
                for (int i = 0, len = segments.size(); i < len; ++i) {
                    char[] curr = segments.get(i);
                    int currLen = curr.length;
                    System.arraycopy(curr, 0, result, offset, currLen);
                    offset += currLen;
                }
            }
            System.arraycopy(currentBuffer, 0, result, offset, position);
        }
        return result;
    }

    /**
     * Always allocates a plain array. Arrays from here never go through the pool.
     */
    private final char[] allocateChars(int size) { return new char[size]; }

    @Override
    public String toString() {
        return getString();
    }

    static final char[] EMPTY_CHARS = new char[0];
}
