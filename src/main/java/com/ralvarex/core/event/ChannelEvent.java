package com.ralvarex.core.event;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A status byte of type and channel, then one data byte, or two when value2 is not negative.
 */
public abstract class ChannelEvent extends MidiEvent {
	private int type;
	private int channel;
	private int value1;
	private int value2;

	protected ChannelEvent(long tick, int type, int channel, int value1, int value2) {
		super(tick);
		this.type = type;
		this.channel = channel;
		this.value1 = value1;
		this.value2 = value2;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(type << 4 | channel & 0x0F);
		out.write(value1 & 0x7F);
		if (value2 >= 0)
			out.write(value2 & 0x7F);
	}
}
