/*
 * Writes MidiTrack objects through MidiFile into a byte array and parses the bytes back with
 * javax.sound.midi, so the JDK's own reader checks the header, the file type, the tick resolution
 * and every event. Each test builds tracks with insertEvent, writes them through the write helper,
 * and compares what MidiSystem reads back. The tests expect one track to give format 0 and several
 * tracks to give format 1.
 */
package com.ralvarex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralvarex.core.event.NoteOff;
import com.ralvarex.core.event.NoteOn;
import com.ralvarex.core.event.ProgramChange;
import com.ralvarex.core.event.meta.Tempo;
import com.ralvarex.core.event.meta.TimeSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

public class MidiFileTest {
	/**
	 * Copies the varargs into a new ArrayList in the given order, which is the order the tracks
	 * are read back in, and fixes the resolution at 480 ticks per quarter note.
	 */
	private static byte[] write(MidiTrack... tracks) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MidiFile(480, new ArrayList<MidiTrack>(Arrays.asList(tracks))).write(out);
		return out.toByteArray();
	}

	@Test
	public void tempoAndNoteTracksAreReadBackByTheJdk() throws Exception {
		MidiTrack tempoTrack = new MidiTrack();
		TimeSignature ts = new TimeSignature();
		// The denominator 8 is passed as a plain number, but the file stores it as the power of
		// two, 3 (2^3 = 8), as the check of the meta data below expects.
		ts.setTimeSignature(3, 8, 24, 8);
		Tempo tempo = new Tempo();
		// At 40 beats a minute a quarter note lasts 60,000,000 / 40 = 1,500,000 microseconds, the
		// value the tempo meta event must carry.
		tempo.setBpm(40);
		tempoTrack.insertEvent(ts);
		tempoTrack.insertEvent(tempo);
		MidiTrack noteTrack = new MidiTrack();
		noteTrack.insertEvent(new ProgramChange(0, 2, 19));
		// inserted out of order, and deltas of one, two and three bytes
		noteTrack.insertEvent(new NoteOff(20000, 2, 60, 0));
		noteTrack.insertEvent(new NoteOn(1900, 2, 60, 101));
		noteTrack.insertEvent(new NoteOn(100, 2, 64, 90));
		// Once sorted, the deltas are 100, 1800 and 18100 ticks. 100 fits in one seven-bit group,
		// 1800 needs two because it is below 16384, and 18100 needs three, so each length of the
		// variable-length encoding is written once.
		byte[] data = write(tempoTrack, noteTrack);

		assertEquals(1, MidiSystem.getMidiFileFormat(new ByteArrayInputStream(data)).getType());
		Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
		// getDivisionType returns a float, so this goes through the float overload with a
		// tolerance of 0.
		assertEquals(Sequence.PPQ, sequence.getDivisionType(), 0);
		assertEquals(480, sequence.getResolution());
		Track[] tracks = sequence.getTracks();
		assertEquals(2, tracks.length);

		MetaMessage timeSignature = (MetaMessage) tracks[0].get(0).getMessage();
		assertEquals(0x58, timeSignature.getType());
		assertArrayEquals(new byte[] {3, 3, 24, 8}, timeSignature.getData());
		MetaMessage tempoMessage = (MetaMessage) tracks[0].get(1).getMessage();
		assertEquals(0x51, tempoMessage.getType());
		assertArrayEquals(new byte[] {0x16, (byte) 0xE3, 0x60}, tempoMessage.getData()); // 1500000 us
		assertEquals(0x2F, ((MetaMessage) tracks[0].get(2).getMessage()).getType());

		int[][] expected = { // tick, command, channel, data1, data2
				{0, ShortMessage.PROGRAM_CHANGE, 2, 19, 0},
				{100, ShortMessage.NOTE_ON, 2, 64, 90},
				{1900, ShortMessage.NOTE_ON, 2, 60, 101},
				{20000, ShortMessage.NOTE_OFF, 2, 60, 0}};
		// The one extra event is the end-of-track meta event that closes the track.
		assertEquals(expected.length + 1, tracks[1].size());
		for (int i = 0; i < expected.length; i++) {
			MidiEvent event = tracks[1].get(i);
			ShortMessage message = (ShortMessage) event.getMessage();
			assertArrayEquals(expected[i], new int[] {(int) event.getTick(), message.getCommand(),
					message.getChannel(), message.getData1(), message.getData2()});
		}
		// The track's length equals the tick of its last note, so end of track is written with a
		// delta of 0.
		assertEquals(20000, tracks[1].ticks());
	}

	@Test
	public void oneTrackIsFormatZeroAndEventsAtOneTickKeepInsertionOrder() throws Exception {
		// All three events share tick 0, so only the order of insertion can decide their order in
		// the file.
		MidiTrack track = new MidiTrack();
		track.insertEvent(new NoteOn(0, 0, 60, 101));
		track.insertEvent(new NoteOff(0, 0, 60, 0));
		track.insertEvent(new NoteOn(0, 0, 62, 101));
		byte[] data = write(track);

		assertEquals(0, MidiSystem.getMidiFileFormat(new ByteArrayInputStream(data)).getType());
		Track read = MidiSystem.getSequence(new ByteArrayInputStream(data)).getTracks()[0];
		int[] commands = new int[3];
		for (int i = 0; i < 3; i++)
			commands[i] = ((ShortMessage) read.get(i).getMessage()).getCommand();
		assertArrayEquals(new int[] {ShortMessage.NOTE_ON, ShortMessage.NOTE_OFF, ShortMessage.NOTE_ON}, commands);
	}
}
