package com.ralvarex.core.event;

public class NoteOff extends ChannelEvent {
	public NoteOff(long tick, int channel, int note, int velocity) {
		super(tick, 0x8, channel, note, velocity);
	}
}
