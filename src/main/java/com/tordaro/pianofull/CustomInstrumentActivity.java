package com.tordaro.pianofull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Edits the custom instrument named by the "instrument_name" extra: its samples, copied into its
 * folder under the name of their note (c4.wav, a_sharp_4.wav, as KeyImages reads them), and its
 * title, kept in info.json. Returns RESULT_OK with the instrument's name.
 */
public class CustomInstrumentActivity extends Activity implements View.OnClickListener {

	public static String[] sampleExtensions = { "wav", "ogg", "mp3" };
	private static final String[] noteNames = { "c", "c_sharp_", "d", "d_sharp_", "e", "f", "f_sharp_", "g", "g_sharp_", "a", "a_sharp_", "b" };

	private Instrument instrument;
	private String directory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_instrument);
		String name = getIntent().getStringExtra("instrument_name");
		instrument = Instrument.createCustom(name);
		instrument.imageUrl = "raw/icon_custom_instrument_from_mic";
		directory = Instrument.getInstrumentsDirectory() + "/" + name;
		new File(directory).mkdirs();
		instrument.readJson(directory + "/info.json");
		((EditText) findViewById(R.id.custom_title_edit)).setText(instrument.title);
		findViewById(R.id.custom_add_sample_button).setOnClickListener(this);
		findViewById(R.id.custom_delete_button).setOnClickListener(this);
		findViewById(R.id.custom_done_button).setOnClickListener(this);
		showSamples();
	}

	private void showSamples() {
		StringBuilder text = new StringBuilder();
		for (String file : new File(directory).list()) {
			if (KeyImages.isSampleFile(file)) text.append(file).append('\n');
		}
		((TextView) findViewById(R.id.custom_samples_text)).setText(text);
	}

	public void onClick(View view) {
		if (view.getId() == R.id.custom_add_sample_button) {
			chooseSampleFile();
		} else if (view.getId() == R.id.custom_delete_button) {
			instrument.delete();
			finishWithResult();
		} else {
			instrument.title = ((EditText) findViewById(R.id.custom_title_edit)).getText().toString();
			instrument.saveTo(directory, "info.json");
			finishWithResult();
		}
	}

	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("instrument_name", instrument.folderName);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Lists the sound files on the device's storage, outside the app's own folder.
	 */
	private void chooseSampleFile() {
		final ArrayList<String> paths = new ArrayList<String>();
		findSampleFiles(Environment.getExternalStorageDirectory(), new File(Instrument.getInstrumentsDirectory()).getParentFile(), paths);
		if (paths.isEmpty()) {
			Toast.makeText(this, R.string.no_sample_files, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.choose_sample_file).setItems(paths.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				chooseNote(paths.get(which));
			}
		}).show();
	}

	private static void findSampleFiles(File directory, File skipped, ArrayList<String> paths) {
		File[] files = directory.listFiles();
		if (files == null || directory.equals(skipped)) return;
		for (File file : files) {
			if (file.isDirectory()) findSampleFiles(file, skipped, paths);
			else if (KeyImages.isSampleFile(file.getName())) paths.add(file.getPath());
		}
	}

	/**
	 * The note name of key k (0..87) is that of MIDI note k + 21, with the octave KeyImages
	 * counts: key 27 is c4.
	 */
	static String noteName(int key) {
		return noteNames[(key + 21) % 12] + (key + 21) / 12;
	}

	private void chooseNote(final String path) {
		final String[] notes = new String[88];
		for (int i = 0; i < notes.length; i++) notes[i] = noteName(i);
		new AlertDialog.Builder(this).setTitle(R.string.choose_sample_note).setItems(notes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					AppUtils.copyFileByPath(path, directory + "/" + notes[which] + "." + AppUtils.fileExtension(path).toLowerCase());
				} catch (IOException e) {
					Log.e("piano", "Could not copy " + path + ": " + e);
					Toast.makeText(CustomInstrumentActivity.this, R.string.error_copying_sample, Toast.LENGTH_LONG).show();
				}
				showSamples();
			}
		}).show();
	}
}
