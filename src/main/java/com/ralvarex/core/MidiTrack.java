package com.ralvarex.core;

import com.ralvarex.core.event.MidiEvent;
import com.ralvarex.core.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class MidiTrack {
	public static final byte[] chunkId = {'M', 'T', 'r', 'k'};

	private static final byte[] endOfTrack = {(byte) 0xFF, 0x2F, 0x00};

	private ArrayList<MidiEvent> events = new ArrayList<MidiEvent>();

	/**
	 * Keeps the events in tick order; an event goes after those already at its tick.
	 */
	public void insertEvent(MidiEvent event) {
		int index = events.size();
		while (index > 0 && events.get(index - 1).getTick() > event.getTick())
			index--;
		events.add(index, event);
	}

	/**
	 * Writes the chunk id, the length of the data and the events, each after its delta time from
	 * the one before, ending with end-of-track at the last event's tick.
	 */
	public void write(OutputStream outStream) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		long lastTick = 0;
		for (MidiEvent event : events) {
			writeVariableLength(data, event.getTick() - lastTick);
			event.writeTo(data);
			lastTick = event.getTick();
		}
		data.write(0);
		data.write(endOfTrack);

		outStream.write(chunkId);
		outStream.write(ByteUtils.toBytes(data.size(), 4));
		data.writeTo(outStream);
	}

	/**
	 * Seven bits a byte, most significant first, the high bit set on all bytes but the last.
	 */
	private static void writeVariableLength(OutputStream out, long value) throws IOException {
		int shift = 63 - Long.numberOfLeadingZeros(value | 1);
		for (shift -= shift % 7; shift > 0; shift -= 7)
			out.write((int) (value >> shift) & 0x7F | 0x80);
		out.write((int) value & 0x7F);
	}
}
