/*
 * Loads the piano's bitmaps and sample sets into static fields shared across the app. loadImages
 * decodes the unpressed key, note, octave, scrollbar and pedal images, sized by a scale picked
 * from the screen size. loadDownImages then fills the pressed-key array that loadImages allocates,
 * so it must run after loadImages. loadInstrument feeds samples into MidiSender.sampler, either
 * from bundled raw resources for the grand piano or from note-named files in an instrument folder.
 * loadSamples builds a separate note-indexed array of raw 16-bit samples using the same
 * file-name-to-note rule.
 */
package com.tordaro.pianofull;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Hold references to the key images.
 */
public class KeyImages {

	public static int bitmapCacheKeyBase = 1024;
	public static int labelCacheKeyBase = 0; 
	
	// Up/down frame image bitmaps
	public static Bitmap[] upKeyBitmaps;
	public static Bitmap[] downKeyBitmaps;
	public static Bitmap[] noteBitmaps;
	public static Bitmap[] octaveBitmaps;
	public static Bitmap scrollbarBitmap;
	public static Bitmap scrollbarShadow;
	public static Bitmap damperPedal;
	public static Bitmap damperPedalDown; 
	public static Bitmap damperPedalUpsideDown;
	public static Bitmap damperPedalUpsideDownPressed;
	public static Bitmap noImage;
	public static Bitmap iconMask;
	
	/**
	 * Set only by loadGrandPiano, after all of its samples have been handed to the sampler.
	 */
	public static boolean samplesLoaded = false;
	
	/**
	 * Set at the end of every loadImages call, even when the bitmaps were already decoded.
	 */
	public static boolean imagesLoaded = false;
	
	public static int screenWidth; 
	public static int screenHeight; 
	
	public static HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
	
	// Keys and associated x coordinates
	public final static int keyOffsets[] = {
			0,
			64, 
			112, 
			208, 
			227,
			343,  
			406,
			456, 
			538, 
			568, 
			670, 
			684, 
			800
	};
	
	/**
	 * Equals the final entry of keyOffsets, 800.
	 */
	public final static int lastKeyOffset = keyOffsets[12];
	
	/**
	 * Either 1 or 2, chosen in loadImages; 2 selects the x2 resource tables for keys, notes,
	 * octaves, scrollbar and icon mask.
	 */
	public static int layoutScale = 1;
	
	public static Bitmap loadBitmap(Resources resources, int resourceId) {
		return loadBitmap(resources, resourceId, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Setting inScaled to false decodes the resource at its stored pixel size instead of scaling
	 * it by screen density, so the layoutScale choice alone controls size. BitmapFactory returns
	 * null if the resource cannot be decoded.
	 */
	public static Bitmap loadBitmap(Resources resources, int resourceId, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = config;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
		return bitmap; 
	}
	
	/**
	 * Callers must rebuild the sound pool first, as loadInstrument does. The second argument to
	 * loadSample is the note index, the same numbering that loadInstrument derives from file
	 * names, for example c4 maps to 27.
	 */
	private static void loadGrandPiano(Context context) {
		
		// Load piano samples
		if(MidiSender.sampler.nativeSampleRate() == 48000) {
			
			// Picks the 48000 Hz recordings only when the sampler reports exactly that native
			// rate; any other rate uses the default set.
			MidiSender.sampler.loadSample(context, R.raw.e2_48000, 7);
			MidiSender.sampler.loadSample(context, R.raw.a2_48000, 12);
			MidiSender.sampler.loadSample(context, R.raw.d3_48000, 17);
			MidiSender.sampler.loadSample(context, R.raw.g3_48000, 22);
			MidiSender.sampler.loadSample(context, R.raw.c4_48000, 27);
			MidiSender.sampler.loadSample(context, R.raw.f4_48000, 32);
			
			MidiSender.sampler.loadSample(context, R.raw.a_sharp_4_48000, 37);
			MidiSender.sampler.loadSample(context, R.raw.d_sharp_5_48000, 42);
			MidiSender.sampler.loadSample(context, R.raw.g_sharp_5_48000, 47);

			MidiSender.sampler.loadSample(context, R.raw.c_sharp_6_48000, 52);
			MidiSender.sampler.loadSample(context, R.raw.g_sharp_6_48000, 59);
			MidiSender.sampler.loadSample(context, R.raw.e7_48000, 67);

			MidiSender.sampler.loadSample(context, R.raw.c_sharp_8_48000, 76);			
			
		} else {

			MidiSender.sampler.loadSample(context, R.raw.e2, 7);
			MidiSender.sampler.loadSample(context, R.raw.a2, 12);
			MidiSender.sampler.loadSample(context, R.raw.d3, 17);

			MidiSender.sampler.loadSample(context, R.raw.g3, 22);
			MidiSender.sampler.loadSample(context, R.raw.c4, 27);
			MidiSender.sampler.loadSample(context, R.raw.f4, 32);

			MidiSender.sampler.loadSample(context, R.raw.a_sharp_4, 37);
			MidiSender.sampler.loadSample(context, R.raw.d_sharp_5, 42);
			MidiSender.sampler.loadSample(context, R.raw.g_sharp_5, 47);

			MidiSender.sampler.loadSample(context, R.raw.c_sharp_6, 52);
			MidiSender.sampler.loadSample(context, R.raw.g_sharp_6, 59);
			MidiSender.sampler.loadSample(context, R.raw.e7, 67);

			MidiSender.sampler.loadSample(context, R.raw.c_sharp_8, 76);			
			
		}
		
		// Runs once, after all 13 samples are loaded, rather than after each one.
		MidiSender.sampler.computePitchRatios();
		
		samplesLoaded = true;
	}
	
	/**
	 * The screen size and layoutScale are refreshed on every call, but the bitmaps are decoded
	 * only while upKeyBitmaps is still null.
	 */
	public static void loadImages(Context context, Resources resources) {
		
		Point screenSize = AppUtils.getScreenSize(context);
		screenWidth = screenSize.x;
		screenHeight = screenSize.y;
		
		// Both sides must exceed the limits: 1280x720 gives scale 2, while 800x480 or 1000x480
		// gives scale 1.
		if(screenWidth > 900 && screenHeight > 500) {
			layoutScale = 2;
		} else {
			layoutScale = 1;
		}
		
		// Later calls keep the bitmaps decoded at the first call's scale, even if layoutScale has
		// changed since then.
		if(upKeyBitmaps == null) {
			
			upKeyBitmaps = new Bitmap[14];
			// Allocated here but filled by loadDownImages.
			downKeyBitmaps = new Bitmap[14];
			
			for(int i=0;i<14;i++) {
				
				// Indexes 1, 3, 6, 8 and 10 are decoded as RGB_565, which has no alpha channel and
				// uses half the memory of ARGB_8888. Indexes 12 and 13 come from the first/last
				// key resources and are treated like the non-black keys.
				boolean black = i == 1 || i == 3 || i == 6 || i == 8 || i == 10; 
				
				upKeyBitmaps[i] = loadBitmap(
						resources, 
						layoutScale == 2? x2KeyUpResIds[i] : keyUpResIds[i],
						black ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
			}
			
			noteBitmaps = new Bitmap[12];
			
			for(int i=0;i<noteBitmaps.length;i++) {
				noteBitmaps[i] = loadBitmap(
						resources, 
						layoutScale == 2? x2NoteResIds[i] : noteResIds[i],
						Bitmap.Config.ARGB_8888);
			}
			
			octaveBitmaps = new Bitmap[10];
			
			for(int i=0;i<octaveBitmaps.length;i++) {
				octaveBitmaps[i] = loadBitmap(
						resources, 
						layoutScale == 2? x2OctaveResIds[i] : octaveResIds[i],
						Bitmap.Config.RGB_565);
			}
			
			
			scrollbarBitmap = loadBitmap(resources, layoutScale == 2? R.raw.x2_scrollbar : R.raw.scrollbar, Bitmap.Config.RGB_565);
			scrollbarShadow = loadBitmap(resources, R.raw.scrollbar_shadow, Bitmap.Config.ARGB_8888);
			
			damperPedal = loadBitmap(resources, R.raw.damper_pedal, Bitmap.Config.RGB_565);
			damperPedalDown = loadBitmap(resources, R.raw.damper_pedal_down, Bitmap.Config.RGB_565);
			damperPedalUpsideDown = loadBitmap(resources, R.raw.damper_pedal_upside_down, Bitmap.Config.RGB_565);
			damperPedalUpsideDownPressed = loadBitmap(resources, R.raw.damper_pedal_upside_down_down, Bitmap.Config.RGB_565);
		}
		
		imagesLoaded = true;
		
	}
	
	// Load the pressed key images and the icon mask
	public static void loadDownImages(Resources resources) {
		
		// Requires loadImages to have run first, because it allocates downKeyBitmaps and sets
		// layoutScale.
		for(int i=0;i<14;i++) {
			
			boolean black = i == 1 || i == 3 || i == 6 || i == 8 || i == 10;			
			 
			downKeyBitmaps[i] = loadBitmap(
					resources, 
					layoutScale == 2? x2KeyDownResIds[i] : keyDownResIds[i],
					black ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		}
		
		iconMask = loadBitmap(resources, layoutScale == 2? R.raw.x2_icon_mask : R.raw.icon_mask);
		noImage = loadBitmap(resources, R.raw.no_image);
		
	}
	
	/**
	 * Same as the four-argument form with no progress dialog.
	 */
	public static boolean loadInstrument(Context context, String folderName, int midiIndex) {
		return loadInstrument(context, folderName, midiIndex, null);
	}
	
	/**
	 * Returns true only when every sample was handed to the sampler without a cancel, an exception
	 * or running out of memory. The "midi" folder is delegated whole to MidiInstrumentLoader, and
	 * that path skips rebuildSoundPool.
	 */
	public static boolean loadInstrument(Context context, String folderName, int midiIndex, ProgressDialog instrumentDialog) {
		
		// Cleared first so that a cancel left over from an earlier load does not stop this one.
		Instrument.cancelled = false;
		
		boolean success = false;
		
		if(folderName.equals("midi")) {
			success = new MidiInstrumentLoader().loadInstrument(context, folderName, midiIndex, instrumentDialog);
		} else {
		
			// rebuildSoundPool must come before any loadSample call, including the ones in
			// loadGrandPiano.
			MidiSender.sampler.rebuildSoundPool();
			try {
				
				if(folderName.equals("grand_piano")) {
					loadGrandPiano(context);
				} else {
					
					String directory = Instrument.getInstrumentsDirectory() + "/" + folderName;
					File directoryFile = new File(directory);
					// Creates the folder if it is missing; list() then returns an empty array for
					// an empty folder and null only when the path cannot be listed.
					directoryFile.mkdir();
					directoryFile.mkdirs();
					String[] samplePaths = directoryFile.list();
					
					// A null listing is thrown as an Exception so it reaches the general catch
					// below and shows the loading-error toast.
					if (samplePaths == null) {
						throw new Exception("Could not open directory " + directory);
					}
					
					for (int i = 0; i < samplePaths.length; i++) {
						String fileName = samplePaths[i];
						
						String fileNameLower = fileName.toLowerCase();
						
						// Files are filtered by extension without regard to case; any other file
						// in the folder is ignored.
						if( isSampleFile(fileName)) {
							
							int note = 0;
							
							// Parse the note and octave from the file name
							int octave = Integer.parseInt("" + fileName.charAt(fileName.length()-5));
							char letter = fileNameLower.charAt(0);
							if(letter == 'c') note += 0;
							if(letter == 'd') note += 2;
							if(letter == 'e') note += 4;
							if(letter == 'f') note += 5;
							if(letter == 'g') note += 7;
							if(letter == 'a') note += 9;
							if(letter == 'b') note += 11;
							if(fileNameLower.indexOf("sharp") != -1) note += 1;
							
							// The octave is the single digit just before a four-character
							// extension, and the letter gives the semitone. For "g_sharp_4.wav": g
							// gives 7, sharp adds 1, octave 4, so 8 + 48 - 21 = 35. A non-digit in
							// that position throws NumberFormatException, which the general catch
							// reports.
							int midiNote = note + (octave * 12) - 21;
							
							MidiSender.sampler.loadSample(directory + "/" + fileName, midiNote);
							
							// Checked after each file, so a cancel stops the load with the samples
							// read so far still usable and their pitch ratios computed.
							if(Instrument.cancelled) {
								MidiSender.sampler.computePitchRatios();
								return false;
							}
							
						}
					}
					
					MidiSender.sampler.computePitchRatios();
				
				}
						
				success = true;
				
			} catch(OutOfMemoryError e) {
				Log.e("piano", "loadInstrument: " + e);
				// Posted through MainActivity.uiHandler, so the toast is built on that handler's
				// thread rather than on the loading thread.
				MainActivity.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(context, R.string.error_out_of_memory, Toast.LENGTH_LONG);
						toast.show();
					}											
				});
				
				e.printStackTrace();
				success = false;
			} catch(Exception e) {
				Log.e("piano", "loadInstrument: " + e);
				// The samples loaded before the error still play.
				MidiSender.sampler.computePitchRatios();
				MainActivity.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(context, R.string.error_loading_instrument, Toast.LENGTH_LONG);
						toast.show();
					}											
				});
				
				e.printStackTrace();
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Compares the lower-cased name against each extension in
	 * CustomInstrumentActivity.sampleExtensions with a leading dot. Returns false for an empty
	 * extension list.
	 */
	public static boolean isSampleFile(String fileName) {

		String fileNameLower = fileName.toLowerCase();

		for(int i=0;i<CustomInstrumentActivity.sampleExtensions.length;i++) {
			if(fileNameLower.endsWith("." + CustomInstrumentActivity.sampleExtensions[i])) {
				return true;
			}
		}
		
		return false;

	}
	
	/**
	 * Takes the stream's available() count as its total length and skips a fixed 44-byte header,
	 * so for a 1044-byte file it reads 1000 bytes, 500 samples, in 125 readLong calls. Samples
	 * after the last whole group of four stay zero.
	 */
	public static short[] readWavSamples(DataInputStream dataInputStream) {
		
		short[] samples = null;
		
		try {
		
			int sampleBytesLength = (dataInputStream.available() - 44);
			for(int i=0;i<44;i++) dataInputStream.read(); // Skip WAV header
			
			int sampleLength = sampleBytesLength / 2;
			samples = new short[sampleLength];
			
			// We are assuming little endian samples.
			int sampleCount = sampleLength / 4;
			// readLong reads eight bytes big-endian, and each byte pair is rebuilt low byte first.
			// For example, the bytes 0x34, 0x12 become the sample 0x1234.
			for(int i=0;i<sampleCount;i++) {
				long longSamples = dataInputStream.readLong();
				samples[(i * 4) + 0] = (short) ((int)((longSamples >> 56) & 0xFF) | ((int)((longSamples >> 48) & 0xFF) << 8));
				samples[(i * 4) + 1] = (short) ((int)((longSamples >> 40) & 0xFF) | ((int)((longSamples >> 32) & 0xFF) << 8));
				samples[(i * 4) + 2] = (short) ((int)((longSamples >> 24) & 0xFF) | ((int)((longSamples >> 16) & 0xFF) << 8));
				samples[(i * 4) + 3] = (short) ((int)((longSamples >> 8) & 0xFF) | ((int)(longSamples & 0xFF) << 8));
			}
			dataInputStream.close();
			
		} catch (IOException e) {
			// On an I/O error the method returns whatever was built: null if the failure came
			// before allocation, otherwise a partly filled array.
			e.printStackTrace();
		}	
		
		return samples;
		
	}
	
	/**
	 * Returns 128 slots indexed by note number; notes without a sample stay null. It returns null
	 * if Recording.exportFailed becomes set during the grand-piano loop. FileNotFoundException
	 * comes from opening a custom sample file.
	 */
	public static short[][] loadSamples(Resources resources, String instrument, ProgressDialog instrumentDialog) throws FileNotFoundException {
		
		short[][] samples = new short[128][];
		
		if(instrument.equals("grand_piano")) {
			
			int[] rawResources;
			
			int[] rawResources48000 = {
					R.raw.e2_48000, 7, 
					R.raw.d3_48000, 17, 
					R.raw.g3_48000, 22,

					R.raw.c4_48000, 27, 
					R.raw.f4_48000, 32,
					R.raw.a_sharp_4_48000, 37, 
					R.raw.d_sharp_5_48000, 42, 
					R.raw.g_sharp_5_48000, 47,
					R.raw.c_sharp_6_48000, 52,
					R.raw.g_sharp_6_48000, 59, 
					R.raw.e7_48000, 67,
					
					R.raw.c_sharp_8_48000, 76};
			
			int[] rawResources44100 = {
					R.raw.e2,
					7, 
					R.raw.d3, 
					17, 
					R.raw.g3, 
					22,

					R.raw.c4, 
					27, 
					R.raw.f4, 
					32, 
					R.raw.a_sharp_4, 
					37,
					R.raw.d_sharp_5, 
					42, 
					R.raw.g_sharp_5, 
					47, 
					R.raw.c_sharp_6, 
					52,
					R.raw.g_sharp_6, 
					59,
					R.raw.e7,
					67,

					R.raw.c_sharp_8,
					 76 
					 };
			
			if(MidiSender.sampler.nativeSampleRate() == 48000) {
				rawResources = rawResources48000;
			} else {
				rawResources = rawResources44100;
			}
			
			

			// The table holds pairs of (raw resource id, note index), so the loop steps by two.
			for (int i = 0; i < rawResources.length; i += 2) {
				
				int rawResource = rawResources[i];
				int midiNote = rawResources[i + 1];
				
				InputStream inputStream = resources.openRawResource(rawResource);
				DataInputStream dataInputStream = new DataInputStream(inputStream);
				
				samples[midiNote] = readWavSamples(dataInputStream);
				
				if(instrumentDialog != null) {
					// Each sample advances the dialog by 3.
					instrumentDialog.incrementProgressBy(3);
				}
				
				if(Recording.exportFailed) return null;
				
			}
		} else {
		
			String sampleDirectory = Instrument.getInstrumentsDirectory() + "/" + instrument;
			
			File sampleDirectoryFile = new File(sampleDirectory);
			sampleDirectoryFile.mkdir();
			sampleDirectoryFile.mkdirs();
			
			String[] filesSample = sampleDirectoryFile.list();
	
			
			for (int i = 0; i < filesSample.length; i++) {
				
				String fileNameSample = filesSample[i];
				
				// This check is case-sensitive and accepts only ".wav", unlike isSampleFile. The
				// letter test below is also case-sensitive, so an upper-case first letter adds no
				// semitone.
				if (fileNameSample.endsWith(".wav")) {
					
					int noteIndex = 0;
					
					// Parse the file name to get the note information: Ex: a_2.wav, g_sharp_4.wav
					int octave = Integer.parseInt("" + fileNameSample.charAt(fileNameSample.length()-5));
					char letter = fileNameSample.charAt(0);
					if(letter == 'c') noteIndex += 0;
					if(letter == 'd') noteIndex += 2;
					if(letter == 'e') noteIndex += 4;
					if(letter == 'f') noteIndex += 5;
					if(letter == 'g') noteIndex += 7;
					if(letter == 'a') noteIndex += 9;
					if(letter == 'b') noteIndex += 11;
					if(fileNameSample.indexOf("sharp") != -1) noteIndex += 1;
					
					// Same numbering as loadInstrument, for example "a_2.wav" gives 9 + 24 - 21 =
					// 12.
					noteIndex += (octave * 12) - 21;
					
					String filePath = sampleDirectory + "/" + fileNameSample;
					
					FileInputStream fileInputStream = new FileInputStream(filePath);		
					DataInputStream dataInputStream = new DataInputStream(fileInputStream);
					
					samples[noteIndex] = readWavSamples(dataInputStream);
					
					if(instrumentDialog != null) {
						instrumentDialog.incrementProgressBy(3);
					}									
				}
			}
		}
		
		return samples;
		
	}
	
	/**
	 * Indexes 0 to 11 match the positions used by the black-key test in loadImages, and 12 and 13
	 * hold the first/last key images. Each x2 table must keep the same length and order as its 1x
	 * counterpart.
	 */
	private static final int[] keyUpResIds = {
		R.raw.key_00,
		R.raw.key_01,
		R.raw.key_02,
		R.raw.key_03,
		R.raw.key_04,
		R.raw.key_05,
		R.raw.key_06,
		R.raw.key_07,
		R.raw.key_08,
		R.raw.key_09,
		R.raw.key_10,
		R.raw.key_11,
		R.raw.key_first, 
		R.raw.key_last
	};
	
	private static final int[] keyDownResIds = {
		R.raw.key_00_down,
		R.raw.key_01_down,
		R.raw.key_02_down,
		R.raw.key_03_down,
		R.raw.key_04_down,
		R.raw.key_05_down,
		R.raw.key_06_down,
		R.raw.key_07_down,
		R.raw.key_08_down,
		R.raw.key_09_down,
		R.raw.key_10_down,
		R.raw.key_11_down,
		R.raw.key_first_down,
		R.raw.key_last_down
	};
	
	private static final int noteResIds[] = {
		R.raw.note_00,
		R.raw.note_01,
		R.raw.note_02,
		R.raw.note_03,
		R.raw.note_04,
		R.raw.note_05,
		R.raw.note_06,
		R.raw.note_07,
		R.raw.note_08,
		R.raw.note_09,
		R.raw.note_10,
		R.raw.note_11,
	};

	private static final int octaveResIds[] = {
		R.raw.octave_0,
		R.raw.octave_1,
		R.raw.octave_2,
		R.raw.octave_3,
		R.raw.octave_4,
		R.raw.octave_5,
		R.raw.octave_6,
		R.raw.octave_7,
		R.raw.octave_8,
		R.raw.octave_9
	};
	
	/**
	 * Used in place of keyUpResIds when layoutScale is 2.
	 */
	private static final int x2KeyUpResIds[] = {
		R.raw.x2_key_00,
		R.raw.x2_key_01,
		R.raw.x2_key_02,
		R.raw.x2_key_03,
		R.raw.x2_key_04,
		R.raw.x2_key_05,
		R.raw.x2_key_06,
		R.raw.x2_key_07,
		R.raw.x2_key_08,
		R.raw.x2_key_09,
		R.raw.x2_key_10,
		R.raw.x2_key_11,
		R.raw.x2_key_first, 
		R.raw.x2_key_last
	};
	
	private static final int x2KeyDownResIds[] = {
		R.raw.x2_key_00_down,
		R.raw.x2_key_01_down,
		R.raw.x2_key_02_down,
		R.raw.x2_key_03_down,
		R.raw.x2_key_04_down,
		R.raw.x2_key_05_down,
		R.raw.x2_key_06_down,
		R.raw.x2_key_07_down,
		R.raw.x2_key_08_down,
		R.raw.x2_key_09_down,
		R.raw.x2_key_10_down,
		R.raw.x2_key_11_down,
		R.raw.x2_key_first_down,
		R.raw.x2_key_last_down
	};
	
	private static final int x2NoteResIds[] = {
		R.raw.x2_note_00,
		R.raw.x2_note_01,
		R.raw.x2_note_02,
		R.raw.x2_note_03,
		R.raw.x2_note_04,
		R.raw.x2_note_05,
		R.raw.x2_note_06,
		R.raw.x2_note_07,
		R.raw.x2_note_08,
		R.raw.x2_note_09,
		R.raw.x2_note_10,
		R.raw.x2_note_11,
	};

	private static final int x2OctaveResIds[] = {
		R.raw.x2_octave_0,
		R.raw.x2_octave_1,
		R.raw.x2_octave_2,
		R.raw.x2_octave_3,
		R.raw.x2_octave_4,
		R.raw.x2_octave_5,
		R.raw.x2_octave_6,
		R.raw.x2_octave_7,
		R.raw.x2_octave_8,
		R.raw.x2_octave_9
	};
	
	
}
