/*
 * Describes one playable instrument and manages its files in its own folder under the app's
 * external instruments directory. Factory methods build the grand piano, MIDI and custom entries,
 * while saveTo and readJson persist only title and imageUrl as JSON. download fetches missing
 * sample files on a worker thread and reports to the InstrumentListener. load hands the folder and
 * MIDI index to KeyImages on a worker thread and reports to the InstrumentCallback. Both show a
 * ProgressDialog and post its dismissal back through a Handler, and loadIcon resolves the icon
 * from a cached file, a bundled resource or the network.
 */
package com.tordaro.pianofull;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

public class Instrument implements Serializable {

	public String title;
	public String description;
	/**
	 * Remote sample paths; each is stored locally under the name AppUtils.fileNameFromPath gives
	 * it, and both download and isAvailable rely on that mapping.
	 */
	public String[] files;
	public String imageUrl;
	public String folderName;
	/**
	 * Display text only, such as "4.5MB"; nothing here parses it.
	 */
	public String size;
	public String previewUrl;
	public int lowestKey = 0;
	/**
	 * Key indices of the playable range; the factories set 0 to 87 for the 88-key instruments and
	 * 36 to 60 for custom ones.
	 */
	public int highestKey = 88;
	public int midiIndex = 0;
	public boolean sustainHighNotes = false;
	/**
	 * Filled by loadIcon and null until then.
	 */
	public Bitmap icon;
	public int releaseType = 0;
	
	public static Instrument createGrandPiano() {
		Instrument instrument = new Instrument("grand_piano");
		instrument.imageUrl = "http://piano-server.example/piano_for_you/instruments/grand_piano/piano_01.png";
		instrument.title = "Grand Piano";
		instrument.description = "Standard high quality good sounding piano";
		instrument.size = "4.5MB";
		instrument.lowestKey = 0;
		// Keys are numbered from 0, so 88-1 makes the last of the 88 keys index 87.
		instrument.highestKey = 88-1;
		instrument.sustainHighNotes = true;
		instrument.releaseType = 0;
		return instrument;
	}
	
	public static Instrument createCustom(String folderName) {
		Instrument instrument = new Instrument(folderName);
		// Title and description come from string resources, so they are already localized; no
		// imageUrl is set, so loadIcon falls back to KeyImages.noImage.
		instrument.title = MainActivity.resources.getString(R.string.instrument_title_custom);
		instrument.description = MainActivity.resources.getString(R.string.instruments_description_custom);
		instrument.size = "0kb";
		instrument.lowestKey = 36;
		instrument.highestKey = 60;
		instrument.sustainHighNotes = false;
		instrument.releaseType = 0;
		return instrument;
	}
	
	public static Instrument createMidi() {
		Instrument instrument = new Instrument("midi");
		// In loadIcon, mapIconToResource turns this URL into the bundled raw/icon_midi resource,
		// so the network is not used for it.
		instrument.imageUrl = "http://piano-server.example/piano_for_you/instruments/midi/icon.png";
		instrument.title = "MIDI Instruments";
		instrument.description = "128 MIDI instruments";
		instrument.size = "0kb";
		instrument.lowestKey = 0;
		instrument.highestKey = 88-1;
		instrument.sustainHighNotes = false;
		instrument.releaseType = 0;
		return instrument;
	}
	
	// <editor-fold defaultstate="collapsed" desc="Constructors">
	public Instrument(String folder) {
		this.folderName = folder;
	}
	public Instrument() {
	}
	// </editor-fold>
	
	public void setMidiIndex(int index) {
		this.midiIndex = index;
		// Indices 0 to 5 sustain high notes and 6 and above do not, so setMidiIndex(5) sets
		// sustainHighNotes true and setMidiIndex(6) sets it false.
		if (index <= 5) sustainHighNotes = true;
		else sustainHighNotes = false;
	}
	
	/**
	 * Every instrument folder, with its icon.png and sample files, sits below this path.
	 */
	public static String getInstrumentsDirectory() {
        File sdCard = Environment.getExternalStorageDirectory();
        return sdCard.getAbsolutePath() + "/Piano For You/instruments";
    }
	
	/**
	 * Shared by all instruments; cancelAll sets it when a load is cancelled, and this class only
	 * ever sets it to true.
	 */
	public static boolean cancelled = false;
	
	public static void cancelAll() {
		cancelled = true;
	}
	
	// Replaces known remote icon URLs with bundled resources
	private void mapIconToResource() {
		// Each check tests only the end of the URL, so any host serving these paths maps to the
		// same resource; the new value stays in imageUrl, where a later saveTo would write it.
		if (imageUrl.endsWith("grand_piano/piano_01.png")) imageUrl = "raw/icon_grand_piano";
		if (imageUrl.endsWith("rhodes/rhodes_01.png")) imageUrl = "raw/icon_rhodes";
		if (imageUrl.endsWith("accordion/accordion_01.png")) imageUrl = "raw/icon_accordion";
		if (imageUrl.endsWith("pipe_organ/icon.png")) imageUrl = "raw/icon_pipe_organ";
		if (imageUrl.endsWith("midi/icon.png")) imageUrl = "raw/icon_midi";
	}
	
	private void saveIcon() {
		// Creates the instrument folder if needed and writes icon.png, the same file loadIcon and
		// hasIcon look for; any failure is logged and swallowed.
		String filePath = getInstrumentsDirectory() + "/" + folderName;
		try {
			(new File(filePath)).mkdir();
			(new File(filePath)).mkdirs();
			String imageFileName = "icon.png";
			File file = new File(filePath, imageFileName);

			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value 100 does not change the output.
				icon.compress(Bitmap.CompressFormat.PNG, 100, out);

				out.flush();
			} finally {
				out.close();
			}
		} catch(Exception e) {
			Log.e("piano", "Could not save image: " + e);
			e.printStackTrace();
		}
	}
	
	public void download(final Context context) {
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(context.getResources().getString(R.string.dialog_downloading));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling reports a CancellationException at once; the worker notices the hidden dialog
		// after its current file and stops without calling onComplete.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface progress) {
				if (listener != null) listener.onError(Instrument.this, new CancellationException());
			}
		});
		progress.show();
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				try {
					// Files already present are skipped, so a repeated download only fetches what
					// is missing.
					for (int i = 0; i < files.length; i++) {
						String file = files[i];
						String destination = getInstrumentsDirectory() + "/" + folderName + "/" + AppUtils.fileNameFromPath(file);
						if (!AppUtils.fileExists(destination)) {
							// Each file gets an equal slice of the 0 to 100 bar; with 3 files,
							// index 1 spans 33 to 66 and index 2 spans 66 to 100, by integer
							// division.
							int from = i * 100 / files.length;
							int to = (i + 1) * 100 / files.length;
							AppUtils.downloadFile(file, destination, handler, progress, from, to);
						}		
						if (progress.isShowing()) continue;
						else {
							Log.i("piano", "Cancel downloading " + folderName);
							return;
						}
					}
					// Dismissal and onComplete run on the thread that called download, through the
					// Handler created there.
					handler.post(new Runnable() {
						public void run() {
							try {
								progress.dismiss();
							} catch (Exception e) {
								Log.e("piano", "Can't dismiss dialog: " + e);
							}
							if (listener != null) listener.onComplete(Instrument.this);
						}
					});
				} catch(final Exception e) {
					Log.e("piano", "Error downloading instrument: " + e);
					handler.post(new Runnable() {
						public void run() {
							progress.dismiss();
						}
					});
					// Unlike onComplete, onError is called here directly on the worker thread.
					if (listener != null) listener.onError(Instrument.this, e);
				}
			}
		}.start();
	}
	
	/**
	 * Receives download results; when null, results are dropped.
	 */
	InstrumentListener listener;
	
	public void setListener(InstrumentListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Receives load results; when null, results are dropped.
	 */
	InstrumentCallback callback;
	
	public void setCallback(InstrumentCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Only title and imageUrl are written, as JSON indented by 4 spaces; readJson reads back these
	 * two keys.
	 */
	public void saveTo(String folder, String filename) {
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("imageUrl", imageUrl);
			AppUtils.writeTextFile(json.toString(4), folder, filename);
		} catch (Exception e) {
			Log.e("piano", "Error saving instrument " + folderName + ": " + e);
		}
	}
	
	public void load(final Context context) {
		try {
			final ProgressDialog progress = new ProgressDialog(context);
			
			// The ${instrument} placeholder in the string resource is replaced by the MIDI
			// instrument name for the midi folder and by the folder name otherwise.
			if (folderName.equals("midi")) {
				progress.setMessage(context.getString(R.string.loading_instrument).replace("${instrument}", getMidiName(context)));
			} else {
				progress.setMessage(context.getString(R.string.loading_instrument).replace("${instrument}", folderName));
			}
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface progress) {
					// Besides setting the shared cancelled flag, cancelling reports a
					// CancellationException with a localized message at once.
					cancelAll();
					if (callback != null) callback.onError(Instrument.this, new CancellationException(context.getResources().getString(R.string.cancelled)));
				}
			});
			// A dialog that fails to show is only logged, and loading still goes ahead.
			try {
				progress.show();
			} catch (Exception e) {
				Log.e("piano", "Could not show instrument loading progress dialog: " + e);
			}
			final Handler handler = new Handler();
			new Thread() {
				public void run() {
					try {
						// KeyImages does the loading and updates the dialog; a false result leads
						// to neither onComplete nor onError.
						final boolean loaded = KeyImages.loadInstrument(context, folderName, midiIndex, progress);
						handler.post(new Runnable() {
							public void run() {
								try {
									progress.dismiss();
								} catch (Exception e) {
									Log.e("piano", "Can't dismiss dialog: " + e);
								}
								if (loaded && (callback != null)) callback.onComplete(Instrument.this);
							}
						});
					} catch (final Exception e) {
						Log.e("piano", "Error loading instrument: " + e);
						handler.post(new Runnable() {
							public void run() {
								progress.dismiss();
							}
						});
						// As in download, onError runs on the worker thread while dismissal is
						// posted to the Handler.
						if (callback != null) callback.onError(Instrument.this, e);
					}
				}
			}.start();
		} catch(Exception e) {
			// Reached if setting up the dialog fails, for example when getMidiName gets a
			// midiIndex outside the name array.
			if (callback != null) {
				callback.onError(Instrument.this, e);
			}
		}
	}
	
	public void hideFromMedia(String directory) {
		try {
			// An empty .nomedia file keeps Android's media scanner from indexing the folder's
			// images; any failure is ignored.
			String nomediafile = directory + "/.nomedia";
			FileWriter writer = new FileWriter(nomediafile);
			writer.close();
		} catch (Exception e) {
			
		}
	}
	
	public String getMidiName(Context context) {
		// midiIndex indexes midi_instrument_names directly, so a value outside the array throws
		// ArrayIndexOutOfBoundsException.
		return context.getResources().getStringArray(R.array.midi_instrument_names)[midiIndex];
	}
	
	public void readJson(String filename) {
		String fileContent = AppUtils.readTextFile(filename);
		// A missing or unreadable file leaves the fields unchanged.
		if (fileContent == null) return;
		try {
			JSONObject json = new JSONObject(fileContent);
			// A missing key throws and is logged; if title was read before imageUrl failed, the
			// new title is kept.
			title = json.getString("title");
			imageUrl = json.getString("imageUrl");
		} catch (Exception e) {
			Log.e("piano", "Error loading instrument from " + filename + ": " + e);
		}
	}
	
	public boolean isPurchased(Context context) {
		// Checks run in order: the full version unlocks everything, then grand_piano, any
		// custom_instrument folder and midi are always unlocked.
		if (MainActivity.fullVersion) return true;
		if (folderName.equals("grand_piano")) return true;
		if (folderName.contains("custom_instrument")) return true;
		if (folderName.equals("midi")) return true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Other instruments need a stored flag, such as instrument_rhodes_purchased for folder
		// rhodes, which defaults to false.
		return prefs.getBoolean("instrument_" + folderName + "_purchased", false);
	}
	
	public void localizeNames() {
		// Only exact English default texts are swapped for string resources; any other title or
		// description stays as it is.
		if ("Grand Piano".equals(title)) title = MainActivity.resources.getString(R.string.instrument_title_grand_piano);
		if ("Rhodes piano".equals(title)) title = MainActivity.resources.getString(R.string.instrument_title_rhodes);
		if ("Accordion".equals(title)) title = MainActivity.resources.getString(R.string.instrument_title_accordion);
		if ("Pipe Organ".equals(title)) title = MainActivity.resources.getString(R.string.instrument_title_pipe_organ);
		if ("Hammond Organ".equals(title)) title = MainActivity.resources.getString(R.string.instrument_title_hammond_organ);
		if ("Glockenspiel".equals(title)) title = MainActivity.resources.getString(R.string.instrument_title_glockenspiel);
		
		if ("Standard high quality good sounding piano".equals(description)) description = MainActivity.resources.getString(R.string.instruments_description_grand_piano);
		if ("Vintage electro-mechanical piano (I like it!)".equals(description)) description = MainActivity.resources.getString(R.string.instruments_description_rhodes);
		if ("Very realistic sound".equals(description)) description = MainActivity.resources.getString(R.string.instruments_description_accordion);
		if ("Deep and warm sounding church organ".equals(description)) description = MainActivity.resources.getString(R.string.instruments_description_pipe_organ);
	}
	
	public boolean hasIcon() {
		String iconPath = getInstrumentsDirectory() + "/" + folderName + "/" + "icon.png";
		return AppUtils.fileExists(iconPath);
	}
	
	public boolean isCustom() {
		// A substring test, so any folder name containing custom_instrument counts.
		return (folderName.contains("custom_instrument")); 
	}
	
	public void loadIcon() {
		// With no imageUrl the placeholder is used and nothing is written to disk.
		if (imageUrl == null) {
			icon = KeyImages.noImage;
		} else {
			String filePath = getInstrumentsDirectory() + "/" + folderName;
			icon = BitmapFactory.decodeFile(filePath + "/" + "icon.png");
			// A cached icon whose width differs from the mask is dropped and rebuilt below, so a
			// change in mask size forces fresh icons.
			if ((icon != null) && (KeyImages.iconMask != null)) {
				if (icon.getWidth() != KeyImages.iconMask.getWidth()) icon = null;
			}

			if (icon == null) {
				mapIconToResource();
				// Only names starting with drawable or raw, including those just mapped, are
				// looked up as resources such as raw/icon_midi.
				if (imageUrl.startsWith("drawable") || imageUrl.startsWith("raw")) {
					int resourceId = MainActivity.resources.getIdentifier(imageUrl, null, MainActivity.packageName);
					icon = KeyImages.loadBitmap(MainActivity.resources, resourceId, Bitmap.Config.ARGB_8888);
					// Give the icon mask a short time to become available
					for (int i = 0; i < 5; i++) {
						if (KeyImages.iconMask == null) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
					}
					if (KeyImages.iconMask != null) icon = AppUtils.applyAlphaMask(icon, KeyImages.iconMask);
					saveIcon();
				} else {
					try {
						URL url = new URL(imageUrl);
						URLConnection connection = url.openConnection();
						connection.setUseCaches(true);
						// getContent may already return a decoded Bitmap; otherwise the stream is
						// decoded directly.
						Object response = connection.getContent();
						if (response instanceof Bitmap) {
							icon = (Bitmap) response;
						} else {
							connection.connect();
							InputStream input = connection.getInputStream();
							BufferedInputStream buf = new BufferedInputStream(input);
							icon = BitmapFactory.decodeStream(buf);
							if (buf != null) {
								buf.close();
							}
							if (input != null) {
								input.close();
							}
						}
						icon = AppUtils.applyAlphaMask(icon, KeyImages.iconMask);
						saveIcon();
					} catch (Exception e) {
						Log.e("piano", "Error getting the image from " + imageUrl + ": " + e);
						// Any failure, including a malformed URL, falls back to the placeholder,
						// which is not saved.
						icon = KeyImages.noImage;
					}
				}
			}
			// Runs whichever source produced the icon, once the folder path is known.
			hideFromMedia(filePath);
		}
	}
	
	public boolean isAvailable() {
		// grand_piano and midi count as available without any file check.
		if (folderName.equals("grand_piano")) {
			return true;
		} else if (folderName.contains("custom_instrument")) {
			String pathPrefix = getInstrumentsDirectory() + "/" + folderName + "/";
			File directory = new File(pathPrefix);
			String[] list = directory.list();
			// A missing custom folder gives a null list and so counts as unavailable.
			if (list == null) return false;
			for (int i = 0; i < list.length; i++) {
				if (KeyImages.isSampleFile(list[i])) {
					String file = pathPrefix + "/" + list[i];
					// Larger than a bare WAV header
					if (new File(file).length() > 44) {
						return true;
					}
				}
			}
			return false;
		} else if (folderName.equals("midi")) {
			return true;
		}
		// Other instruments are available only when every entry of files exists locally, under the
		// same name download gives it.
		for (int i = 0; i < files.length; i++) {
			final String file = files[i];
			String destination = getInstrumentsDirectory() + "/" + folderName + "/" + AppUtils.fileNameFromPath(file);
			if (!AppUtils.fileExists(destination)) {
				Log.i("piano", "instrument " + folderName + " is not downloaded: file " + destination + " not found");
				return false;
			}
		}
		return true;
	}
	
	public void delete() {
		Log.i("piano", "Deleting instrument " + folderName + "...");
		String directory = getInstrumentsDirectory() + "/" + folderName;
		// Removes the whole instrument folder, including icon.png if one was saved.
		AppUtils.deleteDirectory(directory);
	}

}
