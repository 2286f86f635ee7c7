package com.ralvarex.core.event;

public class NoteOn extends ChannelEvent {
	public NoteOn(long tick, int channel, int note, int velocity) {
		super(tick, 0x9, channel, note, velocity);
	}
}
