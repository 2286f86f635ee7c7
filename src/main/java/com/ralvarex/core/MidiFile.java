/*
 * Holds a track list and a timing division, and writes the MIDI header chunk followed by each
 * track in list order.
 */
package com.ralvarex.core;

import com.ralvarex.core.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class MidiFile {
	public static final byte[] chunkId = {'M', 'T', 'h', 'd'};

	private int division;
	private ArrayList<MidiTrack> tracks;
	private int trackCount;
	private int format;

	public MidiFile() {
		this(480);
	}

	public MidiFile(int resolution) {
		this(resolution, new ArrayList<MidiTrack>());
	}

	public MidiFile(int resolution, ArrayList<MidiTrack> tracks) {
		// A negative resolution falls back to 480, the same default as the no-argument
		// constructor.
		this.division = (resolution >= 0) ? resolution : 480;
		
		if (tracks == null)
			tracks = new ArrayList<MidiTrack>();
		
		this.tracks = tracks;
		// Count and format are fixed here, so the list must be complete before construction;
		// tracks added later are written but not counted.
		trackCount = tracks.size();
		// Format 1 for two or more tracks, otherwise 0, so an empty list yields format 0 with a
		// track count of 0.
		format = (trackCount > 1) ? 0x01 : 0x00;
	}

	public void write(OutputStream outStream) throws IOException {
		outStream.write(chunkId);
		// A header length of 6 covers the three two-byte fields that follow: format, track count
		// and division.
		outStream.write(ByteUtils.toBytes(6, 4));
		outStream.write(ByteUtils.toBytes(format, 2));
		outStream.write(ByteUtils.toBytes(trackCount, 2));
		outStream.write(ByteUtils.toBytes(division, 2));

		for (MidiTrack track : tracks) {
			track.write(outStream);
		}
	}
}
