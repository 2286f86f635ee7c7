/*
 * Exercises the instrument panel, the downloads and screens it leads to, and the Instrument and
 * InstrumentPanel rules behind them, with one InstrumentServer for the whole class. The first
 * tests go through MainActivity: openPanel waits for the list that loads in the background, select
 * taps an entry by folder name, and plays touches a key and asks the sound pool which file it
 * played. The later tests call loadInstruments, getSelectedInstrument, isAvailable and isPurchased
 * directly. They use writeFile to put files of chosen sizes into the instruments directory, and
 * they set MainActivity.resources first.
 */
package com.tordaro.pianofull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tordaro.stubs.InstrumentServer;
import com.tordaro.widgets.ScrollItem;
import com.tordaro.widgets.ViewScroll;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The instrument panel and what it leads to, from the main screen; then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class InstrumentsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the class, so every test shares the same server and its data.
		InstrumentServer.start();
	}

	/** Opens the panel from the menu and waits until its list is loaded. */
	static MainActivity openPanel() {
		MainActivity activity = TestSupport.startMain();
		shadowOf(activity).clickMenuItem(R.string.menu_instruments);
		// The list is fetched off the main thread, so the instruments array stays null until
		// loading ends.
		TestSupport.waitUntil(() -> InstrumentPanel.instance.instruments != null);
		return activity;
	}

	/** Scrolls the panel to the entry and taps it. */
	static void select(MainActivity activity, String folderName) {
		// The name must be in the list, because the search has no bound. The index found is the
		// list position that is scrolled to.
		int index = 0;
		while (!InstrumentPanel.instance.instruments[index].folderName.equals(folderName)) index++;
		ViewScroll list = (ViewScroll) TestSupport.field(activity, "instrumentList");
		list.scrollToPosition(index, false);
		// Scrolling put the entry at the centre, so a down and up at the list's centre taps that
		// entry.
		TestSupport.touch(activity, list, MotionEvent.ACTION_DOWN, list.getWidth() / 2, list.getHeight() / 2);
		TestSupport.touch(activity, list, MotionEvent.ACTION_UP, list.getWidth() / 2, list.getHeight() / 2);
	}

	/** Touches the key of this note right of the middle (the pedal is on the left); true if it played the file. */
	static boolean plays(MainActivity activity, int note, String path) {
		KeyboardView keyboard = activity.keyboardViews[0];
		TestSupport.draw(keyboard);
		// The search starts at the middle of the keyboard, 5 pixels above the keys' bottom edge,
		// and moves right one pixel at a time. The note therefore has to lie right of the middle.
		int x = keyboard.getWidth() / 2, y = keyboard.keyboardHeight - 5;
		while (keyboard.keyAt(x, y) == null || keyboard.keyAt(x, y).midiNote != note) x++;
		TestSupport.touch(activity, keyboard, MotionEvent.ACTION_DOWN, x, y);
		TestSupport.touch(activity, keyboard, MotionEvent.ACTION_UP, x, y);
		return TestSupport.soundPool().wasPathPlayed(path);
	}

	static String folder(String name) {
		return Instrument.getInstrumentsDirectory() + "/" + name;
	}

	static String names(Instrument[] instruments, int from) {
		StringBuilder names = new StringBuilder();
		for (int i = from; i < instruments.length; i++) names.append(i == from ? "" : " ").append(instruments[i].folderName);
		return names.toString();
	}

	/**
	 * Fills the file with the given number of zero bytes and creates its folders; only the size
	 * matters to the availability rules tested below.
	 */
	static void writeFile(String path, int bytes) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[bytes]);
		}
	}

	@Test
	public void panelListsTheServersInstruments() {
		MainActivity activity = openPanel();
		// The two fixed entries, custom_instrument_1 and midi, come before the server's
		// instruments.
		assertEquals("custom_instrument_1 midi glockenspiel grand_piano rhodes", names(InstrumentPanel.instance.instruments, 0));
		assertEquals(5, ((ViewScroll) TestSupport.field(activity, "instrumentList")).getItemCount());
		// The loaded list is also kept in the default preferences under the key instruments.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("instruments"));
		// The glockenspiel's icon is fetched from the server and saved in its folder.
		TestSupport.waitUntil(() -> new File(folder("glockenspiel"), "icon.png").exists());
	}

	@Test
	public void panelWithNothingToListShowsTheErrorAndFadesOut() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 gives a free local port, and closing it leaves nothing listening there,
		// so the proxy set below refuses every connection.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		try {
			MainActivity activity = TestSupport.startMain();
			shadowOf(activity).clickMenuItem(R.string.menu_instruments);
			TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals(activity.getString(R.string.error_loading_instruments), ShadowToast.getTextOfLatestToast());
			assertFalse(InstrumentPanel.instance.visible);
		} finally {
			// Restored in finally so that later tests reach the server through the old proxy port.
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void boughtInstrumentDownloadsAndPlays() {
		MainActivity activity = openPanel();
		// The stored purchase flag makes rhodes count as bought, so selecting it downloads the
		// files instead of opening the details screen.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("instrument_rhodes_purchased", true).commit();
		select(activity, "rhodes");
		// Waits for the download's dialogs to finish, after which the choice is both current and
		// saved.
		TestSupport.waitForDialogs();
		assertEquals("rhodes", MainActivity.currentInstrument.folderName);
		assertEquals("rhodes", PreferenceManager.getDefaultSharedPreferences(activity).getString("selected_instrument", null));
		// Key 32 is nearest to the c4 sample (key 27) of the three downloaded.
		assertTrue(plays(activity, 32, folder("rhodes") + "/c4.wav"));
	}

	@Test
	public void unboughtInstrumentOpensItsDetailsAndStaysUnbought() {
		MainActivity activity = openPanel();
		select(activity, "glockenspiel");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The details screen is started for a result, with the request code the main screen
		// handles when it returns.
		assertEquals(MainActivity.REQUEST_INSTRUMENT_DETAILS, started.requestCode);
		// The started intent is only recorded, so the details screen is built from it by hand.
		InstrumentDetailsActivity details = Robolectric.buildActivity(InstrumentDetailsActivity.class, started.intent).setup().get();
		assertEquals("Glockenspiel", ((TextView) details.findViewById(R.id.instrument_title_text_view)).getText().toString());
		details.findViewById(R.id.instrument_buy_button).performClick();
		// Without an owned purchase, the buy click leaves the screen open and the instrument
		// unbought.
		assertFalse(details.isFinishing());
		assertFalse(details.instrument.isPurchased(details));
	}

	@Test
	public void purchaseTheStoreReportsIsStoredAndTheInstrumentDownloads() {
		MainActivity activity = openPanel();
		select(activity, "glockenspiel");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		InstrumentDetailsActivity details = Robolectric.buildActivity(InstrumentDetailsActivity.class, started.intent).setup().get();
		// Marks the store item as owned before the buy click. The call with null in finally undoes
		// this, so other tests are not affected.
		net.robotmedia.billing.a_2.setOwned("piano.glockenspiel", net.robotmedia.billing.a.d.a);
		try {
			details.findViewById(R.id.instrument_buy_button).performClick();
			// The screen finishes once the purchase is stored, which this polls for.
			TestSupport.waitUntil(details::isFinishing);
			assertTrue(details.instrument.isPurchased(details));
			// The details screen was built apart from the main screen, so its result is handed
			// over by hand. That result is what starts the download.
			shadowOf(activity).receiveResult(started.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
			TestSupport.waitForDialogs();
			assertEquals("glockenspiel", MainActivity.currentInstrument.folderName);
			assertTrue(new File(folder("glockenspiel"), "c5.wav").exists());
		} finally {
			net.robotmedia.billing.a_2.setOwned("piano.glockenspiel", null);
		}
	}

	/** Waits until the worker thread has set the preview player up, and gives it. */
	static MediaPlayer preparing(InstrumentDetailsActivity details) {
		// The player is created on a worker thread, so both its existence and its state are
		// polled.
		TestSupport.waitUntil(() -> details.mediaPlayer != null && shadowOf(details.mediaPlayer).getState() == ShadowMediaPlayer.State.PREPARING);
		return details.mediaPlayer;
	}

	@Test
	public void previewStoppedOrLeftWhileBufferingIsReleasedAndNeverPlays() {
		MainActivity activity = openPanel();
		select(activity, "glockenspiel");
		ActivityController<InstrumentDetailsActivity> screen = Robolectric.buildActivity(InstrumentDetailsActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
		InstrumentDetailsActivity details = screen.get();
		// Registers the preview with a length of 60000 ms and a preparation delay of 5000 ms, so
		// each player stays in the preparing state long enough for the clicks below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(details.instrument.previewUrl), new ShadowMediaPlayer.MediaInfo(60000, 5000));
		View preview = details.findViewById(R.id.instrument_preview_button);
		preview.performClick();
		// The first click starts buffering, and the next click stops that player while it is still
		// preparing.
		MediaPlayer stopped = preparing(details);
		preview.performClick();
		// The third click starts a new player, which is then left behind by pausing the screen.
		preview.performClick();
		MediaPlayer left = preparing(details);
		screen.pause();
		// Ten seconds is past the 5-second preparation delay, so a player that had not been
		// released would have finished preparing. Both must instead have reached END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(left).getState());
	}

	@Test
	public void fileThatFailsToDownloadDoesNotCountAsDownloaded() {
		Instrument harp = new Instrument("harp");
		harp.files = new String[] { "http://instruments.example/piano/harp/c4.wav" }; // not on the server
		harp.download(Robolectric.buildActivity(Activity.class).setup().get());
		TestSupport.waitForDialogs();
		// A failed fetch must leave nothing that counts as downloaded, even after the download's
		// dialogs are done.
		assertFalse(harp.isAvailable());
	}

	/** SoundPool as on a device, where a file that can't be opened loads as 0. */
	@Implements(SoundPool.class)
	public static class DeviceSoundPool extends ShadowSoundPool {
		@Implementation
		protected int load(String path, int priority) {
			// A path with no file loads as 0, so a missing generated MIDI file shows up as a
			// failed load instead of getting a sample id.
			return new File(path).exists() ? super.load(path, priority) : 0;
		}
	}

	@Test
	@Config(shadows = DeviceSoundPool.class)
	public void midiEntryLoads88GeneratedFiles() {
		MainActivity activity = openPanel();
		select(activity, "midi");
		// Selecting midi shows a list of programs, and item 5 becomes the instrument's midiIndex.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		TestSupport.waitForDialogs();
		assertEquals(5, MainActivity.currentInstrument.midiIndex);
		// One file is written for each of the 88 keys, named by program and key index.
		for (int key = 0; key < 88; key++) assertTrue(new File(folder("midi"), "5_" + key + ".mid").exists());
		assertTrue(plays(activity, 32, folder("midi") + "/5_32.mid"));
	}

	@Test
	public void customInstrumentMadeInTheEditorPlaysItsSample() throws Exception {
		MainActivity activity = openPanel();
		select(activity, "custom_instrument_1");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.REQUEST_CUSTOM_INSTRUMENT, started.requestCode);
		File sound = new File(Environment.getExternalStorageDirectory(), "Music/tone.wav");
		sound.getParentFile().mkdirs();
		Files.copy(new File(InstrumentServer.DATA, "rhodes/c4.wav").toPath(), sound.toPath());
		CustomInstrumentActivity editor = Robolectric.buildActivity(CustomInstrumentActivity.class, started.intent).setup().get();
		editor.findViewById(R.id.custom_add_sample_button).performClick();
		// The first dialog picks item 0 as the file and the second picks note 39. The editor saves
		// that note as c5.wav, which is the file key 39 plays at the end.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(39);
		((TextView) editor.findViewById(R.id.custom_title_edit)).setText("Tone");
		editor.findViewById(R.id.custom_done_button).performClick();
		shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		TestSupport.waitForDialogs();
		assertEquals("custom_instrument_1", MainActivity.currentInstrument.folderName);
		// The panel, still open, lists it by its title and offers the next number for a new one.
		TestSupport.waitUntil(() -> InstrumentPanel.instance.instruments != null && InstrumentPanel.instance.instruments.length == 6);
		// The new add entry takes number 2 and the first slot, which pushes the saved instrument,
		// now titled Tone, to index 1.
		assertEquals("Tone", InstrumentPanel.instance.instruments[1].title);
		assertEquals("custom_instrument_2", InstrumentPanel.instance.instruments[0].folderName);
		shadowOf(activity).clickMenuItem(R.string.menu_instruments);
		assertTrue(plays(activity, 39, folder("custom_instrument_1") + "/c5.wav"));
	}

	// Their rules

	/** Opens the panel with a custom instrument centred, once every icon and its edit badge are on it. */
	@SuppressWarnings("unchecked")
	static ViewScroll panelWithACustomInstrument() throws Exception {
		// A 100-byte sample makes custom_instrument_1 appear as a made instrument at index 1,
		// behind the add entry at index 0.
		writeFile(folder("custom_instrument_1") + "/c4.wav", 100);
		ViewScroll list = (ViewScroll) TestSupport.field(openPanel(), "instrumentList");
		List<ScrollItem> items = (List<ScrollItem>) TestSupport.field(list, "items");
		// Waits until item 1 has its edit badge and every item has a bitmap other than the list's
		// emptyBitmap, so the geometry the touch tests rely on is final.
		TestSupport.waitUntil(() -> items.get(1).badge != null
				&& items.stream().allMatch(item -> item.bitmap != null && item.bitmap != TestSupport.field(list, "emptyBitmap")));
		list.scrollToPosition(1, false);
		return list;
	}

	@Test
	public void aTapOnTheLeftOfTheEditBadgeOpensTheEditor() throws Exception {
		ViewScroll list = panelWithACustomInstrument();
		MainActivity activity = (MainActivity) list.getContext();
		// The badge is drawn in the top right corner of the centred icon.
		int size = list.getWidth() * 375 / 1000;
		// The badge's width is subtracted from the icon's right edge and 3 pixels are added, so
		// the tap lands just inside the badge's left edge. The y position is 3 pixels below the
		// icon's top.
		int x = (list.getWidth() + size) / 2 - KeyImages.loadBitmap(MainActivity.resources, R.drawable.edit_button).getWidth() + 3;
		int y = (list.getHeight() - size) / 2 + 3;
		TestSupport.touch(activity, list, MotionEvent.ACTION_DOWN, x, y);
		TestSupport.touch(activity, list, MotionEvent.ACTION_UP, x, y);
		assertEquals(CustomInstrumentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPressThatIsCancelledOrWhoseItemsAreClearedEndsWithNoLongClick() throws Exception {
		ViewScroll list = panelWithACustomInstrument();
		MainActivity activity = (MainActivity) list.getContext();
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that reach the default handler on any thread are collected instead, and the
		// earlier handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// A long press would open the custom instrument's editor.
			TestSupport.touch(activity, list, MotionEvent.ACTION_DOWN, list.getWidth() / 2, list.getHeight() / 2);
			TestSupport.touch(activity, list, MotionEvent.ACTION_CANCEL, list.getWidth() / 2, list.getHeight() / 2);
			// The 600 ms wait gives a long press time to fire if the cancel had not ended it.
			Thread.sleep(600);
			TestSupport.touch(activity, list, MotionEvent.ACTION_DOWN, list.getWidth() / 2, list.getHeight() / 2);
			// Clearing the items during a held press must neither crash the long-press check nor
			// open anything. Idle then runs whatever the main looper still holds.
			list.clearItems();
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals(List.of(), crashes);
	}

	/**
	 * Two server entries: organ with every field filled in, and grand_piano with no sounds.
	 */
	static final String ORGAN = "[{\"name\":\"organ\",\"title\":\"Pipe Organ\",\"description\":\"Deep and warm sounding church organ\","
			+ "\"size\":\"2MB\",\"image\":\"http://x/organ/icon.png\",\"sounds\":[\"http://x/organ/c4.wav\",\"http://x/organ/c5.wav\"],"
			+ "\"range\":{\"from\":12,\"to\":70},\"midi_patch\":19,\"release_type\":2,\"sustain_high_notes\":true,"
			+ "\"preview_url\":\"http://x/organ/preview.wav\"},{\"name\":\"grand_piano\",\"sounds\":[]}]";

	@Test
	public void loadInstrumentsMapsTheServersFields() throws Exception {
		// Set first because the loaded title and description come from these resources, not from
		// the JSON text, as the checks below show.
		MainActivity.resources = RuntimeEnvironment.getApplication().getResources();
		Instrument[] instruments = new InstrumentPanel().loadInstruments(ORGAN);
		// No custom folders exist here, so custom_instrument_1 is the add entry. It and midi come
		// first, and the server's entries follow in their order.
		assertEquals("custom_instrument_1 midi organ grand_piano", names(instruments, 0));
		Instrument organ = instruments[2];
		assertEquals(MainActivity.resources.getString(R.string.instrument_title_pipe_organ), organ.title);
		assertEquals(MainActivity.resources.getString(R.string.instruments_description_pipe_organ), organ.description);
		assertEquals("2MB", organ.size);
		assertEquals("http://x/organ/icon.png", organ.imageUrl);
		assertEquals("http://x/organ/preview.wav", organ.previewUrl);
		assertEquals("http://x/organ/c4.wav http://x/organ/c5.wav", String.join(" ", organ.files));
		// The range's from and to become lowestKey and highestKey, and midi_patch becomes
		// midiIndex.
		assertEquals(12, organ.lowestKey);
		assertEquals(70, organ.highestKey);
		assertEquals(19, organ.midiIndex);
		assertEquals(2, organ.releaseType);
		assertTrue(organ.sustainHighNotes);
	}

	@Test
	public void serverListLongerThanTheFirst64SlotsLoadsWhole() throws Exception {
		MainActivity.resources = RuntimeEnvironment.getApplication().getResources();
		String list = "[" + String.join(",", Collections.nCopies(70, "{\"name\":\"harp\",\"sounds\":[]}")) + "]";
		// The 70 server entries plus the add entry and midi give 72.
		assertEquals(72, new InstrumentPanel().loadInstruments(list).length);
	}

	@Test
	public void customInstrumentsWithASampleComeFirstAndTheAddEntryTakesTheFirstFreeNumber() throws Exception {
		MainActivity.resources = RuntimeEnvironment.getApplication().getResources();
		writeFile(folder("custom_instrument_1") + "/c4.wav", 100);
		writeFile(folder("custom_instrument_3") + "/c4.wav", 100);
		// Folder 4 holds only info.json and no sample, so it is not listed. Folders 1 and 3 are
		// listed, and 2 is the first free number.
		writeFile(folder("custom_instrument_4") + "/info.json", 100);
		Instrument[] instruments = new InstrumentPanel().loadInstruments("[]");
		assertEquals("custom_instrument_2", instruments[0].folderName);
		// The two made instruments may come in either order, which the pattern allows, but both
		// come before midi.
		assertTrue(names(instruments, 1).matches("custom_instrument_(1 custom_instrument_3|3 custom_instrument_1) midi"));
		assertEquals("raw/icon_custom_instrument_add", instruments[0].imageUrl);
	}

	@Test
	public void selectedInstrumentFallsBackToGrandPianoAndOnSonyToMidi() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MainActivity.resources = context.getResources();
		InstrumentPanel panel = new InstrumentPanel();
		panel.instruments = panel.loadInstruments(ORGAN);
		assertEquals("grand_piano", panel.getSelectedInstrument(context).folderName);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selected_instrument", "organ").commit();
		assertEquals("grand_piano", panel.getSelectedInstrument(context).folderName); // not downloaded
		writeFile(folder("organ") + "/c4.wav", 100);
		writeFile(folder("organ") + "/c5.wav", 100);
		// Once both of organ's files exist it counts as downloaded, and the stored choice is used.
		assertEquals("organ", panel.getSelectedInstrument(context).folderName);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selected_instrument", "harp").commit();
		assertEquals("grand_piano", panel.getSelectedInstrument(context).folderName);
		// The manufacturer changes only the default when no choice is stored. The stored but
		// unknown harp still falls back to grand_piano, and only after the preferences are cleared
		// does midi become the choice.
		ShadowBuild.setManufacturer("Sony");
		assertEquals("grand_piano", panel.getSelectedInstrument(context).folderName); // a stored choice wins
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		assertEquals("midi", panel.getSelectedInstrument(context).folderName);
	}

	@Test
	public void availableNeedsEveryFileOrACustomSampleLongerThanItsHeader() throws Exception {
		// The grand piano needs no downloaded files to be available.
		assertTrue(Instrument.createGrandPiano().isAvailable());
		Instrument harp = new Instrument("harp");
		harp.files = new String[] { "http://x/harp/c4.wav", "http://x/harp/c5.wav" };
		// A single byte is enough for a server instrument's file; what counts is that every listed
		// file exists.
		writeFile(folder("harp") + "/c4.wav", 1);
		assertFalse(harp.isAvailable());
		writeFile(folder("harp") + "/c5.wav", 1);
		assertTrue(harp.isAvailable());
		Instrument custom = new Instrument("custom_instrument_1");
		assertFalse(custom.isAvailable());
		writeFile(folder("custom_instrument_1") + "/info.json", 100);
		// 44 bytes is the size of a standard WAV header, so a sample of this length holds no sound
		// and does not count. A 45-byte file does count, and the upper-case extension is matched
		// too.
		writeFile(folder("custom_instrument_1") + "/c4.wav", 44);
		assertFalse(custom.isAvailable());
		writeFile(folder("custom_instrument_1") + "/d4.WAV", 45);
		assertTrue(custom.isAvailable());
	}

	@Test
	public void purchasedByFullVersionFreeEntriesOrItsStoredFlag() {
		Context context = RuntimeEnvironment.getApplication();
		Instrument harp = new Instrument("harp");
		assertFalse(harp.isPurchased(context));
		// Grand piano, midi and any custom_instrument folder count as purchased without a stored
		// flag.
		for (String free : new String[] { "grand_piano", "midi", "custom_instrument_7" }) assertTrue(new Instrument(free).isPurchased(context));
		// fullVersion is static, so it is reset in finally for later tests.
		MainActivity.fullVersion = true;
		try {
			assertTrue(harp.isPurchased(context));
		} finally {
			MainActivity.fullVersion = false;
		}
		// The stored flag's key is instrument_, then the folder name, then _purchased.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("instrument_harp_purchased", true).commit();
		assertTrue(harp.isPurchased(context));
	}

	/** The editor names a sample by its note; loading reads the note back from the name. */
	@Test
	public void everySampleNameTheEditorGivesLoadsOnItsKey() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A fresh sampler is installed so that the sampleIds read below come only from this load.
		MidiSender.sampler = new PianoSampler(context);
		for (int key = 0; key < 88; key++) {
			// Each round starts with an empty folder, so only this key's sample is loaded.
			AppUtils.deleteDirectory(folder("custom_instrument_1"));
			writeFile(folder("custom_instrument_1") + "/" + CustomInstrumentActivity.noteName(key) + ".wav", 100);
			assertTrue(KeyImages.loadInstrument(context, "custom_instrument_1", 0));
			int[] sampleIds = (int[]) TestSupport.field(MidiSender.sampler, "sampleIds");
			// Of the 128 sample slots, only the one at the key's index may hold a loaded id. This
			// shows that key index and slot number match for all 88 note names.
			for (int other = 0; other < 128; other++) assertEquals(CustomInstrumentActivity.noteName(key) + " on " + other, other == key, sampleIds[other] > 0);
		}
	}

	@Test
	public void midiFileOfAKeyHoldsItsProgramAndNote() throws Exception {
		String name = new MidiInstrumentLoader().writeMidiFile(27, 19, folder("midi"));
		assertEquals("19_27.mid", name);
		Track notes = MidiSystem.getSequence(new File(folder("midi"), name)).getTracks()[1];
		// Key index 27 is written as note 48, which is 27 + 21, so key 0 is MIDI note 21, the
		// lowest of 88. The note sounds at velocity 101 from tick 0 until tick 1900.
		int[][] expected = { { 0, ShortMessage.PROGRAM_CHANGE, 19, 0 }, { 0, ShortMessage.NOTE_ON, 48, 101 }, { 1900, ShortMessage.NOTE_OFF, 48, 0 } };
		for (int i = 0; i < expected.length; i++) {
			MidiEvent event = notes.get(i);
			ShortMessage message = (ShortMessage) event.getMessage();
			assertEquals(expected[i][0], event.getTick());
			assertEquals(expected[i][1], message.getCommand());
			assertEquals(0, message.getChannel());
			assertEquals(expected[i][2], message.getData1());
			assertEquals(expected[i][3], message.getData2());
		}
	}
}
