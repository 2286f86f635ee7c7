/*
 * Checks the UDP MIDI output by reading the packets on a local socket bound to port 9000. Each
 * packet is turned into hex text and compared with the expected messages. Before each test, the
 * Wi-Fi DHCP info in the WifiManager shadow is set so that the broadcaster's packets arrive at the
 * local socket. One test plays a key through the activity with MIDI settings. The other drives
 * MidiBroadcaster directly through every mode.
 */
package com.tordaro.pianofull;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Note-on and note-off as UDP packets to port 9000. The Wi-Fi DHCP info (address 127.0.0.1,
 * netmask 255.255.255.255) makes the broadcast address 127.0.0.1, where a local socket reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MidiOutputTest {

	/**
	 * Bound before each test and closed after it, so port 9000 is free for the next test.
	 */
	DatagramSocket receiver;

	@Before
	public void pointTheBroadcastAtThisMachine() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, lowest byte first
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		receiver = new DatagramSocket(9000, InetAddress.getByName("127.0.0.1"));
		// The 500 ms timeout is what ends received() once no more packets arrive.
		receiver.setSoTimeout(500);
	}

	@After
	public void close() {
		receiver.close();
	}

	/** The packets that arrive until none comes for half a second, each as its bytes in hex. */
	List<String> received() throws IOException {
		List<String> packets = new ArrayList<String>();
		try {
			while (true) {
				// A fresh 16-byte buffer per packet. Only getLength() bytes are formatted, so the
				// three-byte messages are not padded.
				DatagramPacket packet = new DatagramPacket(new byte[16], 16);
				receiver.receive(packet);
				StringBuilder bytes = new StringBuilder();
				// For example, bytes 0x90 0x3c 0x3f become " 90 3c 3f", and substring(1) then
				// drops the leading space.
				for (int i = 0; i < packet.getLength(); i++) bytes.append(String.format(" %02x", packet.getData()[i]));
				packets.add(bytes.substring(1));
			}
		} catch (SocketTimeoutException e) {
			return packets;
		}
	}

	/**
	 * Builds the expected list for a message sent count times in a row.
	 */
	static List<String> copies(int count, String packet) {
		List<String> packets = new ArrayList<String>();
		for (int i = 0; i < count; i++) packets.add(packet);
		return packets;
	}

	@Test
	public void aKeySendsNoteOnAndNoteOffPacketsAndMidiOutputOnlyKeepsItSilent() throws IOException {
		KeyboardTest.setting("midiOutput", true);
		// The settings are stored before startMain, so the activity sets up MIDI output and the
		// two keyboards at start.
		KeyboardTest.setting("midiMode", "2");
		KeyboardTest.setting("midiOutputOnly", true);
		KeyboardTest.setting("keyboards", "2");
		MainActivity activity = TestSupport.startMain();
		// The lower keyboard's keys carry tag 1, which the note-off must match.
		KeyboardView keyboard = activity.keyboardViews[1];
		int y = keyboard.keyboardHeight / 2;
		PianoKey key = keyboard.keyAt(300, y);
		TestSupport.touch(activity, keyboard, ACTION_DOWN, 300, y);
		// Mode 2: two note-ons, each with half of velocity 127 (volume 1); MIDI note = key + 9.
		assertEquals(copies(2, String.format("90 %02x 3f", key.midiNote + 9)), received());
		// With MIDI output only, the sampler opens no stream for the key.
		assertEquals(-1, KeyboardTest.stream(key));
		TestSupport.touch(activity, keyboard, ACTION_UP, 300, y);
		// Mode 2 sends nine note-offs. Their velocity byte is 0.
		assertEquals(copies(9, String.format("80 %02x 00", key.midiNote + 9)), received());

		// Turning the output off in the settings frees the port that the notes came from.
		TestSupport.touch(activity, keyboard, ACTION_DOWN, 300, y);
		// One note-on is read so that its sender's port and address are known.
		DatagramPacket packet = new DatagramPacket(new byte[16], 16);
		receiver.receive(packet);
		KeyboardTest.setting("midiOutput", false);
		KeyboardTest.returnFromSettings(activity);
		// Binding a new socket to the sender's port only succeeds if the broadcaster released it.
		// Otherwise the constructor throws and the test fails.
		new DatagramSocket(packet.getPort(), packet.getAddress()).close();
	}

	@Test
	public void eachModeSetsTheCopiesSentAndDividesTheVelocityByTheNoteOnCopies() throws IOException {
		MidiBroadcaster broadcaster = new MidiBroadcaster(RuntimeEnvironment.getApplication());
		// Connected directly, without an activity, so every mode can be set through the static
		// setMode.
		broadcaster.connect();
		// Mode, note-on copies, note-off copies; a mode outside 0..3 keeps the last one.
		int[][] modes = { { 0, 1, 1 }, { 1, 1, 9 }, { 2, 2, 9 }, { 3, 7, 14 }, { 4, 7, 14 } };
		for (int[] mode : modes) {
			MidiBroadcaster.setMode(mode[0]);
			broadcaster.sendNoteOn((byte) 3, (byte) 60, (byte) 100);
			broadcaster.sendNoteOff((byte) 3, (byte) 60, (byte) 100);
			// The velocity is divided by the number of note-on copies in integer division, and the
			// note-offs carry the same value. For example, mode 3 gives 100 / 7 = 14, so "93 3c
			// 0e" seven times, then "83 3c 0e" fourteen times.
			List<String> expected = copies(mode[1], String.format("93 3c %02x", 100 / mode[1]));
			expected.addAll(copies(mode[2], String.format("83 3c %02x", 100 / mode[1])));
			assertEquals("mode " + mode[0], expected, received());
		}
	}
}
