package com.b.a.text;

import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Output stream that collects the written bytes in a list of growing buffers.
 */
public final class ChunkedOutputStream extends OutputStream {
    /**
     * Full buffers move to buffers in write order, and bytes are written only into currentBuffer
     * at position.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private LinkedList<byte[]> buffers = new LinkedList<byte[]>();
    private byte[] currentBuffer = EMPTY_BYTES;
    private int position;
    private int totalBuffered;

    private void expandBuffer() {
        // The full buffer's length counts as buffered, so the next size grows with the total.
        // After 1000 bytes the next buffer is 1000 bytes, and after 4000 it is 2000. The cap is
        // 262144 bytes.
        totalBuffered += currentBuffer.length;

        // Next buffer is half of everything buffered so far, at least 1000 bytes
        int newBufferSize = Math.max(totalBuffered >> 1, 1000);

        // ... and at most 256kB
        int maxSize = 256 * 1024;
        if (newBufferSize > maxSize) {
            newBufferSize = maxSize;
        }

        buffers.add(currentBuffer);

        currentBuffer = new byte[newBufferSize];
        position = 0;
    }

    @Override
    public void write(final int i) {
        writeByte(i);
    }

    @Override
    public void write(final byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(final byte[] bytes,  int offset, int bytesToCopy) {
        // Fills what is left of the current buffer, then starts a new one and repeats until no
        // bytes remain. A zero length copies nothing and never expands.
        while (true) {
            int copied = Math.min(currentBuffer.length - position, bytesToCopy);
            if (copied > 0) {
                System.arraycopy(bytes, offset, currentBuffer, position, copied);
                offset += copied;
                position += copied;
                bytesToCopy -= copied;
            }

            if (bytesToCopy > 0) {
                expandBuffer();
            } else {
                break;
            }
        }
    }

    /**
     * Appends a single byte, starting a new buffer when the current one is full.
     */
    public void writeByte(int i) {
        // Is the buffer full?
        if (position >= currentBuffer.length) {
            expandBuffer();
        }

        currentBuffer[position++] = (byte) i;
    }


    /**
     * All bytes written so far, in write order.
     */
    public byte[] toByteArray() {
        byte[] result = new byte[totalBuffered + position];
        int offset = 0;
        for (byte[] buffer : buffers) {
            System.arraycopy(buffer, 0, result, offset, buffer.length);
            offset += buffer.length;
        }
        System.arraycopy(currentBuffer, 0, result, offset, position);
        return result;
    }

    @Override
    public void flush() {

    }

    @Override
    public void close() {

    }
}
