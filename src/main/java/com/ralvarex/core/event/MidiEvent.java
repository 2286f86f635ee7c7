package com.ralvarex.core.event;

import java.io.IOException;
import java.io.OutputStream;

public abstract class MidiEvent {
	protected long tick;

	public MidiEvent(long tick) {
		this.tick = tick;
	}

	public long getTick() {
		return tick;
	}

	/**
	 * Writes the event's bytes without its delta time.
	 */
	public abstract void writeTo(OutputStream out) throws IOException;
}
