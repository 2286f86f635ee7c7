package com.ralvarex.core.event;

public class ProgramChange extends ChannelEvent {
	public ProgramChange(long tick, int channel, int program) {
		super(tick, 0xC, channel, program, -1);
	}
}
