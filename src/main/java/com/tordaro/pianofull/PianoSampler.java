/*
 * Plays piano notes from loaded samples over 128 key slots, each slot holding a stream id, sample
 * id, pitch ratio, tag, volume and release flags. Loading records which keys own a sample,
 * computePitchRatios maps keys to the nearest loaded one with an equal-tempered playback ratio,
 * and playNote starts a stream for a key shifted by MainActivity.transpose. releaseNote only flags
 * a key; the loop in run, started by startThread, lowers flagged volumes every 40 ms by the
 * envelope in envelopeMode and frees the slot at zero. The same key events can go out as MIDI
 * through a MidiBroadcaster, with note numbers offset by 9.
 */
package com.tordaro.pianofull;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.tordaro.soundpool.OpenSLSoundPool;
import com.tordaro.soundpool.SoundPlayer;
import com.tordaro.soundpool.SoundPoolPlayer;

import java.net.SocketException;
import java.net.UnknownHostException;

public class PianoSampler implements Runnable
{
	private Context context;
	/**
	 * Set to the most recently constructed sampler.
	 */
	public static PianoSampler instance;
	public static float releaseRate = 0.2f;
	private SoundPlayer soundPool;
	private boolean running;
	private volatile Thread fadeThread; // the one thread that runs the fade loop
	/**
	 * Index of the key whose sample each key plays.
	 */
	private int[] nearestSample;
	/**
	 * Loaded sample id per key, or -1 when that key has none.
	 */
	private int[] sampleIds;
	private float[] pitchRatios;
	/**
	 * -1 marks a key with no live stream.
	 */
	private int[] streamIds;
	/**
	 * Tag passed to the latest playNote for each key; releaseNote and sendNoteOff act only when
	 * their tag matches, so lifting an older touch does not cut off a newer strike of the same
	 * key.
	 */
	private byte[] noteTags;
	/**
	 * releasing is set by releaseNote and flagAllReleasing and read by the fade loop; sustaining
	 * is used by envelope mode 2. These arrays are shared between caller threads and the loop in
	 * run.
	 */
	private boolean[] releasing;
	private boolean[] sustaining;
	/**
	 * Current gain per key, 1 at start; the fade loop moves it toward 0 and frees the slot there.
	 */
	private float[] volumes;
	public static float attackRate = 0.3f;
	public static float damperRate = 0.3f;
	public static float pedalRate = 0.2f;
	private static final float[] unitGains = new float[] { 1f };
	private static final float[] halvingGains = new float[] { 1f, 0.5f, 0.25f };
	public static float shortRelease = 0.1f;
	public int envelopeMode; // shape of the release envelope, see run()
	public static float initialVolume = 0f;
	private MidiBroadcaster midiClient;
	private static boolean noSamples; // true if no samples loaded yet

	private boolean isOpenSLSupported()
	{
		return false;
	}

	private void createSoundPool()
	{
		if (isOpenSLSupported()) soundPool = new OpenSLSoundPool(16, nativeSampleRate());
		else
		soundPool = new SoundPoolPlayer(16, AudioManager.STREAM_MUSIC, 100);
	}

	public PianoSampler(Context context)
	{
		instance = this;
		this.context = context;
		envelopeMode = 0;
		createSoundPool();
		// All per-key arrays cover indexes 0 to 127; slots start with no stream, no sample and
		// full volume.
		nearestSample = new int[128];
		sampleIds = new int[128];
		pitchRatios = new float[128];
		streamIds = new int[128];
		noteTags = new byte[128];
		releasing = new boolean[128];
		sustaining = new boolean[128];
		volumes = new float[128];
		for (int i = 0; i < 128; i++)
		{
			streamIds[i] = -1;
			sampleIds[i] = -1;
			volumes[i] = 1f;
			releasing[i] = false;
		}
		noSamples = true;
	}
	
	public int nativeSampleRate()
	{
		// From API 17 the output rate reported by AudioManager is used, or 44100 when it reports
		// none; MainActivity.useNativeSampleRate set to false forces 44100 even then.
		int sampleRate = 44100;
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			String nativeSampleRateString = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			sampleRate = (nativeSampleRateString == null)?44100:Integer.parseInt(nativeSampleRateString);
			Log.i("piano.sampler","Native sample rate: "+sampleRate);
			if (!MainActivity.useNativeSampleRate)
			{
				Log.i("piano.sampler","   but forcing to 44100Hz");
				sampleRate = 44100;
			}
		}
		else
		Log.i("piano.sampler","Native sample rate could not be obtained");
		return sampleRate;
	}

	public int loadSample(String fileName, int key)
	{
		sampleIds[key] = soundPool.loadFile(fileName, 1);
		// Only positive ids count as loaded, and a failed load leaves -1. A loaded key plays its own
		// sample at ratio 1 until computePitchRatios runs.
		if (sampleIds[key] > 0)
		{
			nearestSample[key] = key;
			pitchRatios[key] = 1;
		}
		else sampleIds[key] = -1;
		// noSamples is cleared even when this load failed, which lets rebuildSoundPool run.
		noSamples = false;
		return sampleIds[key];
	}

	public void releaseAll(boolean quiet)
	{
		// With quiet set, streams are left for the fade loop; otherwise each live stream is muted
		// and stopped at once, while its slot stays flagged for the loop to free.
		flagAllReleasing();
		if (!quiet) for (int i = 0; i < 128; i++)
			if (streamIds[i] != -1)
			{
				soundPool.setVolume(streamIds[i], 0, 0);
				soundPool.stop(streamIds[i]);
			}
	}

	public void rebuildSoundPool()
	{
		// Order matters: shutdown clears running so that startThread below creates a new fade
		// thread, and the old loop ends because fadeThread no longer points to it. Every sample is
		// unloaded before the pool is released, and all sample ids are reset afterwards, so every
		// key has id -1 until samples are loaded again.
		if (!noSamples) // otherwise, no samples to reload
		{
			shutdown();
			if (soundPool != null)
			{
				for (int i = 0; i < 128; i++)
				{
					if (sampleIds[i] != -1) soundPool.unload(sampleIds[i]);
				}
				soundPool.release();
				soundPool = null;
				System.gc();
			}
			createSoundPool();
			startThread();
			for (int i = 0; i < 128; i++)
			{
				streamIds[i] = -1;
				sampleIds[i] = -1;
				volumes[i] = 1f;
				releasing[i] = false;
			}
		}
	}

	public void computePitchRatios()
	{
		for (int i = 0; i < 128; i++)
		{
			// Each key takes the loaded key at the smallest distance, and the strict comparison
			// keeps the lower key on a tie as j rises. The ratio is 2 to the power of semitones
			// over 12: key 62 with nearest sample 60 plays at 2^(2/12), about 1.122, and key 57 at
			// 2^(-3/12), about 0.841.
			int minDist = Integer.MAX_VALUE;
			for (int j = 0; j < 128; j++)
			{
				if (sampleIds[j] != -1)
				{
					int dist = (i > j) ? i - j : j - i;
					if (dist < minDist)
					{
						minDist = dist;
						nearestSample[i] = j;
					}
				}
			}
			if (nearestSample[i] == i) pitchRatios[i] = 1;
			else
			pitchRatios[i] = (float)(1 * Math.pow(2, (i - nearestSample[i]) / 12.0));
		}
	}

	public void releaseNote(int key, byte tag)
	{
		// Transpose shifts the key before the range check, so a key pushed outside 0 to 127 is
		// ignored.
		key += MainActivity.transpose;
		if (key < 0 || key >= 128) return;
		// With releaseRate at 0 the note is never flagged and keeps sounding.
		if (noteTags[key] == tag && releaseRate > 0)
		{
			releasing[key] = true;
			sustaining[key] = false;
		}
	}

	public synchronized void playNote(int key, float volume, byte tag)
	{
		key += MainActivity.transpose;
		if (key < 0 || key >= 128) return;
		// Set before the MIDI-only return too, as sendNoteOff compares it.
		noteTags[key] = tag;
		if (MainActivity.midiOutputOnly && midiClient != null) return;
		if (soundPool == null) return;
		// A stream already on this key is muted, not stopped, before the new one starts.
		if (streamIds[key] != -1) soundPool.setVolume(streamIds[key], 0, 0);
		int sampleId = sampleIds[nearestSample[key]];
		volumes[key] = volume;
		releasing[key] = false;
		// Plays the nearest key's sample at that key's pitch ratio times
		// MainActivity.pitchMultiplier.
		streamIds[key] = soundPool.play(sampleId, volume, volume, 1, 0, pitchRatios[key] * MainActivity.pitchMultiplier);
	}
	
	public void flagAllReleasing()
	{
		for (int i = 0; i < 128; i++)
		{
			// Only keys with a live stream are flagged.
			if (streamIds[i] != -1)
			{
				releasing[i] = true;
				sustaining[i] = false;
			}
		}
	}

	public void loadSample(Context context, int res, int key)
	{
		sampleIds[key] = soundPool.load(context, res, 1);
		if (sampleIds[key] > 0) // i.e, loaded ok
		{
			nearestSample[key] = key;
			pitchRatios[key] = 1;
		}
		else sampleIds[key] = -1;
		noSamples = false;
	}

	public void startThread()
	{
		// running prevents a second loop; shutdown must clear it before a restart creates a new
		// thread.
		if (!running)
		{
			running = true;
			fadeThread = new Thread(this);
			fadeThread.start();
		}
	}

	public void shutdown()
	{
		// Clearing running ends the fade loop after its current pass; the MIDI link is then closed
		// and dropped.
		running = false;
		flagAllReleasing();
		if (midiClient != null)
		{
			midiClient.disconnect();
			midiClient = null;
		}
	}

	@Override
	public void run()
	{
		// A thread replaced by a later startThread ends, even if it slept through the restart.
		while (running && fadeThread == Thread.currentThread())
		{
			for (int i = 0; i < 128; i++)
			{
				if (releasing[i] && streamIds[i] != -1)
				{
					if (volumes[i] > 0)
					{
						// In mode 0 a releaseRate between 0.09 and 0.11 switches envelopeMode to 3
						// for good, on the first note that fades.
						if (envelopeMode == 0 && releaseRate > 0.09f
							&& releaseRate < 0.11f) envelopeMode = 3;
						float rate = releaseRate * MainActivity.releaseMultiplier;
						switch (envelopeMode)
						{
							// Subtracts rate per 40 ms tick: a rate of 0.2 takes full volume to 0
							// in five ticks, about 200 ms.
							case 0:
								volumes[i] = volumes[i] < rate ? 0 : volumes[i] - rate;
								break;
							case 1:
								volumes[i] = volumes[i] < rate ? 0 : volumes[i] - rate;
								break;
							case 2:
								// Mode 2 first raises the volume by attackRate per tick until it
								// passes 1, then sets sustaining and falls by a step that shrinks
								// with the volume band.
								if (!sustaining[i])
								{
									volumes[i] += attackRate;
									if (volumes[i] > 1)
									{
										volumes[i] = 1;
										sustaining[i] = true;
									}
								}
								else
								{
									// Falling steps by band, before releaseMultiplier is applied:
									// a fixed 0.2 above 0.75, then steps scaled from releaseRate.
									if (volumes[i] > 0.75f) rate = 0.2f;
									else if (volumes[i] > 0.5f) rate = 0.089999996f
										+ 0.5f * releaseRate * 0.9f;
									else if (volumes[i] > 0.25f) rate = releaseRate * 0.8f;
									else if (volumes[i] > 0.13f) rate = releaseRate * 0.7f;
									else if (volumes[i] > 0) rate = releaseRate * 0.15f;
									volumes[i] -= rate * MainActivity.releaseMultiplier;
									if (volumes[i] < 0) volumes[i] = 0;
								}
								break;
							case 3:
								// Mode 3 falls linearly at twice the rate, then geometrically
								// below 0.45: releaseRate 0.1 with multiplier 1 gives steps of
								// 0.2, so 1.0, 0.8, 0.6, 0.4, then 0.288, 0.207 and onward until a
								// value under 0.01 snaps to 0.
								rate *= 2;
								if (volumes[i] < 0.45f)
								{
									volumes[i] *= 0.72f;
									if (volumes[i] < 0.01f) volumes[i] = 0;
								}
								else
								volumes[i] = volumes[i] < rate ? 0 : volumes[i] - rate;
								break;
						}

						// running and soundPool are checked again because shutdown or
						// rebuildSoundPool may run on another thread during the pass.
						if (running && soundPool != null)
							soundPool.setVolume(streamIds[i], volumes[i], volumes[i]);
					}
					else synchronized (this)
					{
						// At zero volume the key forgets its stream, unless playNote has just
						// started a new one. The stream is left silent rather than stopped.
						if (volumes[i] <= 0)
						{
							streamIds[i] = -1;
							releasing[i] = false;
						}
					}
				}
			}
			try
			{
				// The 40 ms sleep sets the tick that every rate above is counted per; an interrupt
				// only ends the sleep early.
				Thread.sleep(40);
			} catch (InterruptedException ie)
			{}
		}
	}
	
	public void sendKeyPressure(int key, float pressure)
	{
		// The MIDI note is key plus transpose plus 9; pressure from 0 to 1 maps to velocity 0 to
		// 127, so 0.5 gives 63, and out-of-range values are clamped. Pressure goes out as a
		// note-on on channel 0, and send failures are ignored.
		key += MainActivity.transpose+9;
		if (key < 0 || key >= 128) return;
		int velocity = (int)(pressure*127);
		if (velocity < 0) velocity = 0;
		if (velocity > 127) velocity = 127;
		if (midiClient != null)
		{
			try
			{
				midiClient.sendNoteOn((byte)0, (byte)key, (byte)velocity);
			} catch (Exception ex) {}
		}
	}
	
	public void sendNoteOff(int key, byte tag)
	{
		key += MainActivity.transpose;
		// The range check uses the MIDI number key + 9, while the tag check uses the array index
		// key, so a transposed key of -5 (MIDI note 4) is sent with no tag check.
		if (key + 9 < 0 || key + 9 >= 128) return;
		if (key >= 0 && key < 128 && noteTags[key] != tag) return;
		if (midiClient != null)
		{
			try
			{
				midiClient.sendNoteOff((byte)0, (byte)(key + 9), (byte)0);
			} catch (Exception ex) {}
		}
	}
	
	// returns false if couldn't set up connection
	public boolean setMidiConnection(Context context, int client) throws SocketException, UnknownHostException
	{
		// A negative client closes and drops any MIDI link and reports success; otherwise an
		// existing broadcaster is reused, and connect decides the result.
		if (client<0)
		{
			if (midiClient != null)
			{
				midiClient.disconnect();
				midiClient = null;
			}
			return true;
		}
		else
		{
			if (midiClient == null) midiClient = new MidiBroadcaster(context);
			return midiClient.connect();
		}
	}
}
