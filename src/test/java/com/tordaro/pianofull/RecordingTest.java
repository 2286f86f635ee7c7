/*
 * Covers recordings from the menu and dialogs through to storage and export. Recordings are made
 * by playing keys with the record menu item, or are loaded from JSON triples of note, time in ms
 * and type and then saved. The first saved recording's item is opened in the recordings list, and
 * one of its actions is chosen: rename (0), delete (1), MIDI export (2) or WAV export (3). The
 * exported files are read back with javax.sound. Other tests call Recording's event buffer, JSON
 * round trip and time shift directly.
 */
package com.tordaro.pianofull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class RecordingTest {

	/**
	 * These static flags outlive one test. Resetting them keeps the next test from starting in
	 * record mode or at the native rate.
	 */
	@After
	public void resetStatics() {
		MainActivity.recording = false;
		MainActivity.useNativeSampleRate = false;
	}

	static AlertDialog openRecordings(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.string.menu_recordings);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Chooses the first saved recording in the recordings list and one of its actions. */
	static void chooseAction(MainActivity activity, int action) {
		// Clicks the first recording, then the chosen action. Idling the main looper runs the work
		// that the action posts.
		shadowOf(openRecordings(activity)).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Recording save(MainActivity activity, String events) {
		// Events are triples of note, time in ms and type. Type 0 is note-on, 1 note-off, 2 pedal
		// down and 3 pedal up.
		Recording recording = Recording.fromJson("{key:'1',title:'Take 1',date:1,events:" + events + "}");
		recording.save(activity, null, false);
		return recording;
	}

	static void clickOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the OK button posts, such as saving and its toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordedKeysAreSavedUnderTheirTitleListedRenamedAndDeleted() {
		MainActivity activity = TestSupport.startMain();
		shadowOf(activity).clickMenuItem(R.string.menu_record);
		// Starting and stopping with no keys played saves nothing and shows the empty toast.
		shadowOf(activity).clickMenuItem(R.string.menu_record);
		assertEquals(activity.getString(R.string.toast_record_empty), ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.string.menu_record);
		assertTrue(MainActivity.recording);
		KeyboardView keyboard = activity.keyboardViews[0];
		int y = keyboard.keyboardHeight - 5;
		int[] xs = { keyboard.getWidth() / 3, keyboard.getWidth() / 2 };
		for (int x : xs) {
			TestSupport.touch(activity, keyboard, MotionEvent.ACTION_DOWN, x, y);
			TestSupport.touch(activity, keyboard, MotionEvent.ACTION_UP, x, y);
		}
		shadowOf(activity).clickMenuItem(R.string.menu_record);
		assertFalse(MainActivity.recording);
		AlertDialog titleDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(titleDialog).getView()).setText("Song");
		clickOk(titleDialog);
		assertEquals(activity.getString(R.string.toast_record_saved), ShadowToast.getTextOfLatestToast());

		// The saved copy is read back from preferences by the recording's key, not from memory.
		Recording saved = Recording.loadFromPrefs(activity.currentRecording.key, activity);
		// Stopping moves the first note-on to 1 ms.
		StringBuilder notes = new StringBuilder();
		for (int i = 0; i < saved.eventCount; i++) {
			// Only the first note-on, seen before any note is appended, must sit at 1 ms.
			if (notes.length() == 0 && saved.types[i] == 0) assertEquals(1, saved.times[i]);
			// Only note-on and note-off events are listed, as type:note pairs.
			if (saved.types[i] < 2) notes.append(saved.types[i]).append(':').append(saved.notes[i]).append(' ');
		}
		int first = keyboard.keyAt(xs[0], y).midiNote, second = keyboard.keyAt(xs[1], y).midiNote;
		assertEquals("0:" + first + " 1:" + first + " 0:" + second + " 1:" + second + " ", notes.toString());

		assertArrayEquals(new CharSequence[] { "Song" }, shadowOf(openRecordings(activity)).getItems());
		chooseAction(activity, 0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.rename_edit)).setText("Tune");
		clickOk(rename);
		assertArrayEquals(new CharSequence[] { "Tune" }, shadowOf(openRecordings(activity)).getItems());

		chooseAction(activity, 1);
		assertEquals(0, shadowOf(openRecordings(activity)).getItems().length);
		// Deleting also removes the preference stored under the recording's key.
		assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString(saved.key, null));
	}

	@Test
	public void midiExportHoldsTheNotesAtScaledTimesWithNoNoteOffUnderThePedal() throws Exception {
		MainActivity activity = TestSupport.startMain();
		// Key 39 (middle C) from 1 to 1000 ms; the pedal goes down at 1200 and key 43 is released
		// under it at 2000.
		Recording recording = save(activity, "[[39,1,0],[39,1000,1],[0,1200,2],[43,1500,0],[43,2000,1],[0,2500,3]]");
		chooseAction(activity, 2);
		// exportFile only works out the path, which is then compared with the toast.
		File file = MainActivity.exportFile(recording, ".mid");
		assertEquals(activity.getString(R.string.toast_exported, file.getPath()), ShadowToast.getTextOfLatestToast());

		Sequence sequence = MidiSystem.getSequence(file);
		StringBuilder events = new StringBuilder();
		Track notes = sequence.getTracks()[1];
		for (int i = 0; i < notes.size(); i++) {
			MidiEvent event = notes.get(i);
			if (event.getMessage() instanceof ShortMessage) {
				ShortMessage message = (ShortMessage) event.getMessage();
				events.append(message.getCommand() + " " + message.getData1() + " " + event.getTick() + ", ");
			}
		}
		// 192 is the program change at tick 0. Key 39 becomes MIDI note 60 and key 43 becomes 64.
		// Ticks are about 0.33 per ms after the first note-on: (1000 - 1) × 0.33 ≈ 330 and (1500 -
		// 1) × 0.33 ≈ 495. Key 43 has no note-off at all.
		assertEquals("192 0 0, 144 60 0, 128 60 330, 144 64 495, ", events.toString());
		// 495 ticks of 480 a beat at 40 beats a minute: the note starts about 1.5 s in.
		assertEquals(1546875, sequence.getMicrosecondLength());
	}

	/** A device whose audio output runs at 48 kHz. */
	@Implements(className = "android.media.AudioSystem")
	public static class ShadowAudioSystem48k extends ShadowAudioSystem {
		@Implementation
		protected static int getPrimaryOutputSamplingRate() {
			return 48000;
		}
	}

	@Test
	@Config(shadows = ShadowAudioSystem48k.class)
	public void wavExportHasAValidHeaderAndSoundWhereTheNotesWereWhileHeldByThePedal() throws Exception {
		// With the native rate chosen, the export renders and is written at 48 kHz.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useNativeSampleRate", true).commit();
		MainActivity activity = TestSupport.startMain();
		// Key 27 (its own 0.5 s sample) released at 10 ms, then again from 1000 ms, released at 1010
		// while the pedal is down (950 to 1600).
		Recording recording = save(activity, "[[27,1,0],[27,10,1],[0,950,2],[27,1000,0],[27,1010,1],[0,1600,3]]");
		// The path is known before export, so the file's absence can be checked after the refused
		// attempt.
		File file = MainActivity.exportFile(recording, ".wav");
		chooseAction(activity, 3);
		TestSupport.waitForDialogs();
		// Without registered storage stats, the export is refused with a toast and writes no file.
		assertEquals(activity.getString(R.string.error_not_enough_storage), ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());

		// Registering stats for the external storage path gives enough free space for the second
		// attempt.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getAbsolutePath(), 100000, 100000, 100000);
		chooseAction(activity, 3);
		TestSupport.waitForDialogs();
		assertEquals(activity.getString(R.string.toast_exported, file.getPath()), ShadowToast.getTextOfLatestToast());
		AudioFormat format = AudioSystem.getAudioFileFormat(file).getFormat();
		assertEquals("PCM_SIGNED 48000.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian", format.toString());
		byte[] wav = Files.readAllBytes(file.toPath());
		// The last event at 1600 ms plus one second: 48000 × 2.6 = 124800 samples, stored after a
		// 44-byte header.
		int samples = (int) (48000 * (1600 / 1000.0f + 1));
		assertEquals(44 + 2 * samples, wav.length);
		// slice makes the sample data start at index 0, so peak can address it by byte offset.
		ByteBuffer data = ByteBuffer.wrap(wav, 44, 2 * samples).slice().order(ByteOrder.LITTLE_ENDIAN);
		assertTrue(peak(data, 0, 300) > 1000);
		// Silence between the first note's fade and the second press shows that the first note was
		// released.
		assertEquals(0, peak(data, 520, 990));
		// The first note fades from its release; the pedal keeps the second at full gain.
		assertTrue(peak(data, 450, 490) * 2 < peak(data, 1450, 1490));
		// After the pedal lifts at 1600 ms, the second note must be silent by 1520 ms past its
		// start, until the end of the file.
		assertEquals(0, peak(data, 1520, 2590));
	}

	static int peak(ByteBuffer data, int fromMs, int toMs) {
		int peak = 0;
		// At 48 kHz one ms is 48 samples, and each sample is two bytes, hence 2 * i.
		for (int i = fromMs * 48; i < toMs * 48; i++) peak = Math.max(peak, Math.abs(data.getShort(2 * i)));
		return peak;
	}

	@Test
	public void addEventSkipsSmallPositionMovesOnEachAxisAndGrowsWhenFull() {
		// The static width is shared, so it is saved here and restored before the assertions.
		int width = ContainerView.width;
		ContainerView.width = 800;
		Recording recording = Recording.create();
		recording.start();
		// Positions closer than 800 / 40 to the last kept one on the same axis are skipped; notes
		// never are.
		for (int n : new int[] { 10, 25, 40, 45 }) recording.addEvent(n, (byte) 4);
		// 10 is skipped and 25 kept. 40 is only 15 from 25 and skipped, and 45 is exactly 20 away
		// and kept, so a move of 20 counts. 30 is on type 5 and is compared only with that axis.
		recording.addEvent(30, (byte) 5);
		recording.addEvent(3, (byte) 0);
		recording.addEvent(3, (byte) 1);
		ContainerView.width = width;
		assertEquals(5, recording.eventCount);
		assertArrayEquals(new int[] { 25, 45, 30, 3, 3 }, Arrays.copyOf(recording.notes, 5));
		assertArrayEquals(new byte[] { 4, 4, 5, 0, 1 }, Arrays.copyOf(recording.types, 5));

		int capacity = recording.notes.length;
		// Filling up to capacity already grows all three arrays by 6000.
		for (int i = 5; i < capacity; i++) recording.addEvent(i % 88, (byte) 0);
		assertEquals(capacity + 6000, recording.notes.length);
		assertEquals(capacity + 6000, recording.times.length);
		assertEquals(capacity + 6000, recording.types.length);
		recording.addEvent(7, (byte) 1);
		// The earlier events survive the growth, and the next event lands at index capacity.
		assertEquals((capacity - 1) % 88, recording.notes[capacity - 1]);
		assertEquals(7, recording.notes[capacity]);
	}

	@Test
	public void jsonRoundTripKeepsTheEventsAndBadJsonGivesNull() {
		Recording recording = Recording.create();
		recording.start();
		recording.addEvent(39, (byte) 0);
		recording.addEvent(39, (byte) 1);
		// The round trip must keep the key, title, date and each array, sized to the event count.
		Recording back = Recording.fromJson(recording.toJson().toString());
		assertEquals(recording.key + recording.title + recording.date, back.key + back.title + back.date);
		assertArrayEquals(new int[] { 39, 39 }, back.notes);
		assertArrayEquals(Arrays.copyOf(recording.times, 2), back.times);
		assertArrayEquals(new byte[] { 0, 1 }, back.types);
		// A loaded recording longer than a new one's capacity is saved whole.
		StringBuilder events = new StringBuilder("[39,1,0]");
		int capacity = Recording.create().notes.length;
		for (int i = 0; i < capacity; i++) events.append(",[39,1,0]");
		// One more event than a new recording holds, so loading and saving must go past the
		// starting capacity.
		Recording longOne = Recording.fromJson("{key:'1',title:'t',date:1,events:[" + events + "]}");
		assertEquals(capacity + 1, Recording.fromJson(longOne.toJson().toString()).eventCount);

		// Truncated JSON, missing events and a non-numeric time each give null rather than a
		// partial recording.
		assertNull(Recording.fromJson("{key:'1'"));
		assertNull(Recording.fromJson("{key:'1',title:'t',date:1}"));
		assertNull(Recording.fromJson("{key:'1',title:'t',date:1,events:[[39,'x',0]]}"));
	}

	@Test
	public void shiftTimesMovesTheFirstNoteOnToOneOrElseTheFirstEvent() {
		Recording recording = Recording.fromJson("{key:'1',title:'t',date:1,events:[[100,200,4],[39,1500,0],[39,1700,1]]}");
		// The first note-on at 1500 ms moves to 1, so every time loses 1499: 200 becomes -1299 and
		// 1700 becomes 201.
		recording.shiftTimes();
		assertArrayEquals(new int[] { -1299, 1, 201 }, recording.times);
		Recording noNotes = Recording.fromJson("{key:'1',title:'t',date:1,events:[[100,200,4],[0,300,2]]}");
		noNotes.shiftTimes();
		// With no note-on, the first event moves to 1 instead, so every time loses 199.
		assertArrayEquals(new int[] { 1, 101 }, noNotes.times);
	}
}
