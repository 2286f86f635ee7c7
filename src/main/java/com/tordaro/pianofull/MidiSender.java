/*
 * Two public static fields that other classes read directly; nothing here assigns them.
 */
package com.tordaro.pianofull;

/**
 * The one PianoSampler that MainActivity creates, under the two names its callers use: player for
 * playing notes, sampler for loading samples.
 */
public class MidiSender {
	public static PianoSampler player;
	public static PianoSampler sampler;
}
