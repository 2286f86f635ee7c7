/*
 * Makes sure each of the 88 keys of an instrument has a sample loaded. loadInstrument tries to
 * load a patch_key.mid file per key from the instrument's folder. When the shared player in
 * MidiSender reports a failed load, it asks writeMidiFile to build that file and then loads it
 * again. Each built file holds a tempo track and a note track with one program change, one note on
 * and one note off. Progress and error toasts are posted to MainActivity's UI handler, and
 * Instrument.cancelled is checked between keys.
 */
package com.tordaro.pianofull;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ralvarex.core.MidiFile;
import com.ralvarex.core.MidiTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MidiInstrumentLoader {

	/**
	 * Writes a one-note file named patch_key.mid into dir, creating dir if needed, so the name
	 * matches the patch_index name that loadInstrument looks up.
	 */
	public String writeMidiFile(int key, int patch, String dir) throws IOException {
		// The name comes from the raw patch and key: patch 0 and key 39 give 0_39.mid.
		String result = "" + patch + "_" + key + ".mid";
		MidiTrack tempoTrack = new MidiTrack();
		com.ralvarex.core.event.meta.TimeSignature ts = new com.ralvarex.core.event.meta.TimeSignature();
		// 4/4 time at 40 beats per minute, kept on a first track of its own.
		ts.setTimeSignature(4, 4, 24, 8);
		com.ralvarex.core.event.meta.Tempo tempo = new com.ralvarex.core.event.meta.Tempo();
		tempo.setBpm(40.0F);
		tempoTrack.insertEvent(ts);
		tempoTrack.insertEvent(tempo);
		MidiTrack noteTrack = new MidiTrack();
		// Key indices 0..87 map to notes 21..108.
		int note = key + 21;
		// Channel 0, velocity 101. At the file's 480 ticks per quarter and 40 bpm a quarter lasts
		// 1.5 s, so the NoteOff at tick 1900 ends the note after about 3.96 quarters, or 5.9 s.
		com.ralvarex.core.event.NoteOn noteOn = new com.ralvarex.core.event.NoteOn(0L, 0, note, 101);
		com.ralvarex.core.event.NoteOff noteOff = new com.ralvarex.core.event.NoteOff(1900L, 0, note, 0);
		// The program change at tick 0 sets channel 0 to the requested patch for the note at the
		// same tick.
		noteTrack.insertEvent(new com.ralvarex.core.event.ProgramChange(0L, 0, patch));
		noteTrack.insertEvent(noteOn);
		noteTrack.insertEvent(noteOff);
		ArrayList<MidiTrack> tracks = new ArrayList<MidiTrack>();
		tracks.add(tempoTrack);
		tracks.add(noteTrack);
		MidiFile midi = new MidiFile(480, tracks);
		File directory = new File(dir);
		// The results of mkdir and mkdirs are ignored, so a folder that could not be made only
		// shows up when the file is opened below.
		directory.mkdir();
		directory.mkdirs();
		// The whole file is built in memory and then written in one call.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(65);
		midi.write(baos);
		baos.flush();
		byte[] data = baos.toByteArray();
		String path = dir + "/" + result;
		// Replaces any file already at this path. The finally block closes the stream even when
		// the write throws.
		FileOutputStream fos = new FileOutputStream(path);
		try {
			fos.write(data);
			fos.flush();
		} finally {
			fos.close();
		}
		baos.close();
		return result;
	}

	/**
	 * Returns true only when all 88 keys were gone through with no cancel and no caught error. A
	 * cancel returns false at once, and each error returns false after its toast is posted.
	 */
	public boolean loadInstrument(final Context context, String name, int patch, final ProgressDialog progressDialog) {
		MidiSender.player.rebuildSoundPool();
		try {
			// Each instrument gets its own folder under the instruments directory, made up front
			// so that built files can be written into it.
			String path = Instrument.getInstrumentsDirectory() + "/" + name;
			File directory = new File(path);
			directory.mkdir();
			directory.mkdirs();

			for (int i = 0; i < 88; i++) {
				String result = "" + patch + "_" + i + ".mid";
				// The sample index is the key index, the same key that writeMidiFile turns into
				// note i + 21.
				int sampleId = MidiSender.player.loadSample(path + "/" + result, i);
				// A result of -1 is a failed load, so the file is generated and loaded again.
				if (sampleId == -1) {
					result = writeMidiFile(i, patch, path);
					MidiSender.player.loadSample(path + "/" + result, i);
				}
				// On cancel, samples that are already loaded stay loaded.
				if (Instrument.cancelled) return false;
				final int k = i;
				// Progress is posted every other key, so the last post, at index 86, shows 97.
				if (i % 2 == 0) MainActivity.uiHandler.post(new Runnable() {
					public void run() {
						// Integer division: k = 44 gives 4400 / 88 = 50.
						progressDialog.setProgress(k * 100 / 88);
					}
				});
			}
			return true;
		} catch (OutOfMemoryError e) {
			Log.e("piano", "loadInstrument: " + e);
			MainActivity.uiHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.error_out_of_memory, Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e("piano", "loadInstrument: " + e);
			MainActivity.uiHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.error_loading_instrument_sd_card, Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("piano", "loadInstrument: " + e);
			MainActivity.uiHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.error_loading_instrument, Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
		}
		return false;
	}
}
