package com.ralvarex.core.event.meta;

import com.ralvarex.core.event.MidiEvent;
import com.ralvarex.core.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

public class Tempo extends MidiEvent {
	private int microsecondsPerQuarter = 500000;

	public Tempo() {
		super(0);
	}

	public void setBpm(float bpm) {
		microsecondsPerQuarter = Math.round(60000000 / bpm);
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(new byte[] {(byte) 0xFF, 0x51, 3});
		out.write(ByteUtils.toBytes(microsecondsPerQuarter, 3));
	}
}
