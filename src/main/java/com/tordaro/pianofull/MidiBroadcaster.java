/*
 * Sends MIDI note-on and note-off messages as three-byte UDP broadcast datagrams to port 9000 on
 * the local subnet. connect has to run before any send, because it creates the socket, records the
 * local address and computes the broadcast address that both send methods read. The socket is
 * bound to an IPv4 address of a network interface chosen by its name, on a random port.
 * repeatCount and noteOffRepeatCount are static, so setMode changes them for every instance at
 * once.
 */
package com.tordaro.pianofull;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class MidiBroadcaster {
	/**
	 * repeatCount is the number of copies of each note-on and the divisor for every velocity sent.
	 * noteOffRepeatCount is the number of copies of each note-off, and setMode overwrites both.
	 */
	public static int repeatCount = 2;
	public static int noteOffRepeatCount = 8;
	private Context context;
	private DatagramSocket socket;
	private InetAddress broadcastAddress;
	private InetAddress localAddress;

	/**
	 * On API 9 and later this replaces the calling thread's StrictMode policy with permitAll, so
	 * the network calls in this class are not flagged when made on that thread.
	 */
	public MidiBroadcaster(Context context) {
		this.context = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}
	}

	/**
	 * A localPort of zero or less picks a random port from 10000 to 10999. The interface loop
	 * stops at the first name without "lo" that contains one of the listed substrings. If none
	 * matches, face is left at the last interface enumerated. The address loop keeps the first
	 * IPv4 address, or the last address if there is none. Any exception falls back to the first
	 * address of the first interface.
	 */
	static DatagramSocket createSocket(int localPort) throws SocketException {
		Enumeration<NetworkInterface> intfs = NetworkInterface.getNetworkInterfaces();
		InetAddress outaddr = null;
		NetworkInterface face = null;
		if (localPort <= 0) {
			localPort = (int)(10000 + Math.random() * 1000);
		}
		// Use the first non-loopback ethernet or wifi interface
		while (intfs.hasMoreElements()) {
			face = intfs.nextElement();
			String name = face.getName();
			if (name.indexOf("lo") == -1) {
				if (name.indexOf("eth") != -1
					|| name.indexOf("wlan") != -1
					|| name.indexOf("mlan") != -1
					|| name.indexOf("wifi")!= -1
					|| name.indexOf("ra0") != -1) {
					break;
				}
			}
		}
		try {
			Enumeration<InetAddress> addrs = face.getInetAddresses();
			while (addrs.hasMoreElements()) {
				outaddr = addrs.nextElement();
				if (outaddr instanceof Inet4Address) {
					break;
				}
			}
		} catch (Exception e) {
			face = NetworkInterface.getNetworkInterfaces().nextElement();
			outaddr = face.getInetAddresses().nextElement();
		}
		return new DatagramSocket(localPort, outaddr);
	}

	/**
	 * Modes other than 0 to 3 leave both counts unchanged.
	 */
	public static void setMode(int mode) {
		if (mode == 0) {
			repeatCount = 1;
			noteOffRepeatCount = 1;
		}
		if (mode == 1) {
			repeatCount = 1;
			noteOffRepeatCount = 9;
		}
		if (mode == 2) {
			repeatCount = 2;
			noteOffRepeatCount = 9;
		}
		if (mode == 3) {
			repeatCount = 7;
			noteOffRepeatCount = 14;
		}
	}

	private InetAddress getBroadcastAddress() throws UnknownHostException {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi.getDhcpInfo();
			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}
			return InetAddress.getByAddress(quads);
		} catch (Exception e) {
			if (localAddress != null) {
				String address = "" + localAddress;
				int last = address.lastIndexOf(".");
				String prefix = address.substring(1, last + 1);
				return InetAddress.getByName(prefix + "255");
			} else {
				return InetAddress.getByName("192.168.0.255");
			}
		}
	}

	public void sendNoteOn(byte channel, byte note, byte velocity) throws IOException {
		// The low nibble of the status byte is the channel, so it must be 0..15. Velocity is split
		// across the copies: 100 with repeatCount 2 sends 50 in each.
		byte[] buffer = { (byte) (0x90 | channel), note, (byte) (velocity / repeatCount) };
		// Each copy is a separate datagram built from the same buffer.
		for (int i = 0; i < repeatCount; i++) {
			DatagramPacket pack = new DatagramPacket(buffer, buffer.length, broadcastAddress, 9000);
			socket.setBroadcast(true);
			socket.send(pack);
		}
	}

	/**
	 * The socket is created only on the first call, and later calls only recompute the result. The
	 * result is false when the bound address text ends in 127.0.0.1.
	 */
	public boolean connect() throws SocketException, UnknownHostException {
		if (socket == null) {
			socket = createSocket(-1);
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			localAddress = socket.getLocalAddress();
			broadcastAddress = getBroadcastAddress();
			Log.i("midi", "Connected, broadcast enabled: " + socket.getBroadcast() + ", broadcastAddress: " + broadcastAddress + ", local: " + localAddress);
		}
		return !(""+localAddress).endsWith("127.0.0.1");
	}

	public void disconnect() {
		if (socket != null) {
			socket.disconnect();
			socket.close();
		}
	}

	public void sendNoteOff(byte channel, byte note, byte velocity) throws IOException {
		// Note-off is sent noteOffRepeatCount times, but its velocity is still divided by repeatCount.
		byte[] buffer = { (byte) (0x80 | channel), note, (byte) (velocity / repeatCount) };
		for (int i = 0; i < noteOffRepeatCount; i++) {
			DatagramPacket pack = new DatagramPacket(buffer, buffer.length, broadcastAddress, 9000);
			socket.setBroadcast(true);
			socket.send(pack);
		}
	}
}
