package com.ralvarex.core.event.meta;

import com.ralvarex.core.event.MidiEvent;

import java.io.IOException;
import java.io.OutputStream;

public class TimeSignature extends MidiEvent {
	private int numerator = 4;
	private int denominatorPower = 2;
	private int clocksPerClick = 24;
	private int thirtySecondsPerQuarter = 8;

	public TimeSignature() {
		super(0);
	}

	/**
	 * The denominator is a power of two and is written as its exponent: 4 is written as 2.
	 */
	public void setTimeSignature(int numerator, int denominator, int clocksPerClick, int thirtySecondsPerQuarter) {
		this.numerator = numerator;
		this.denominatorPower = Integer.numberOfTrailingZeros(denominator);
		this.clocksPerClick = clocksPerClick;
		this.thirtySecondsPerQuarter = thirtySecondsPerQuarter;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(new byte[] {(byte) 0xFF, 0x58, 4, (byte) numerator, (byte) denominatorPower,
				(byte) clocksPerClick, (byte) thirtySecondsPerQuarter});
	}
}
