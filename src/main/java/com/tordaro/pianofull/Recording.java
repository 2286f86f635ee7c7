/*
 * Holds a piano recording as parallel event arrays and moves it between live capture, JSON storage
 * in the default SharedPreferences, a MIDI file and raw 16-bit PCM audio. Recording starts with
 * start(), which resets the clock and count; addEvent() then appends timestamped events, growing
 * the arrays as needed. save(), fromJson() and deleteFromPrefs() keep each recording under its own
 * preference key and also list its key in a "recordings" JSON array. renderAudio() first loads
 * samples and computes per-note pitch rates, then mixes the events into a byte buffer, while
 * exportMidi() turns the same events into note events on two tracks.
 */
package com.tordaro.pianofull;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recording {
    /**
     * Static, so growth in one recording also raises the starting array size for recordings
     * created after it.
     */
    private static int eventCapacity = 6000;
    private boolean recording;
    // event types: 0 note on, 1 note off, 2 pedal down, 3 pedal up, 4 and 5 position events
    public int[] notes, times;
    /**
     * notes, times and types are parallel: index i describes one event, and only the first
     * eventCount entries are in use.
     */
    public byte[] types;
    /**
     * playIndex is the read position that renderAudio advances through the events; lastX and lastY
     * are the last position values that addEvent accepted.
     */
    public int playIndex, eventCount, lastX, lastY;
    public String title, key;
    public long date;
    private long startTime;
    /**
     * One sample slot per note index; nearestSample and playbackRates are filled by computeRates
     * for every slot once samples are loaded.
     */
    private int sampleSlots = 128;
    private short[][] samples = new short[sampleSlots][];
    private int[] nearestSample;
    private float[] playbackRates;

    public Recording() {
        super();
        nearestSample = new int[sampleSlots];
        playbackRates = new float[sampleSlots];
    }

    /**
     * Arrays start at the current eventCapacity; the key is the creation time in milliseconds as a
     * string, and the title is the same moment formatted as a localized date-time.
     */
    public static Recording create() {
        Recording rec = new Recording();
        rec.notes = new int[eventCapacity];
        rec.times = new int[eventCapacity];
        rec.types = new byte[eventCapacity];
        rec.date = System.currentTimeMillis();
        rec.title = "" + SimpleDateFormat.getDateTimeInstance().format(new Date());
        rec.key = "" + rec.date;
        rec.eventCount = 0;
        return rec;
    }

    /**
     * Reads events stored as [value, time, type] triples into arrays sized exactly to the event
     * count; any JSONException makes the result null.
     */
    public static Recording fromJson(String json) {
        Recording rec = new Recording();
        try {
            JSONObject root = new JSONObject(json);
            rec.key = root.getString("key");
            rec.title = root.getString("title");
            rec.date = root.getLong("date");
            JSONArray events = root.getJSONArray("events");
            rec.eventCount = events.length();
            rec.notes = new int[rec.eventCount];
            rec.times = new int[rec.eventCount];
            rec.types = new byte[rec.eventCount];
            for (int i = 0; i < rec.eventCount; i++) {
                JSONArray ev = events.getJSONArray(i);
                rec.notes[i] = ev.getInt(0);
                rec.times[i] = ev.getInt(1);
                rec.types[i] = (byte) ev.getInt(2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            rec = null;
        }
        return rec;
    }

    public static Recording loadFromPrefs(String key, final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return fromJson(prefs.getString(key, null));
    }

    /**
     * The dialog is built inside a Runnable posted to MainActivity.uiHandler, so this can be
     * called from a thread other than the UI thread.
     */
    private void showErrorDialog(final Context context, final int title, final String msg) {
        MainActivity.uiHandler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setNegativeButton(context.getResources().getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * For each slot i, picks the nearest slot j that has a sample (on a tie the lower j wins,
     * because only a strictly smaller distance replaces it) and sets the rate to 2^((i - j) / 12),
     * one equal-tempered semitone per step. Example: i = 62 with nearest sample 60 gives 2^(2/12)
     * ≈ 1.1225.
     */
    private void computeRates() {
        for (int i = 0; i < sampleSlots; i++) {
            int min = Integer.MAX_VALUE;
            for (int j = 0; j < sampleSlots; j++) {
                if (samples[j] == null)
                    continue;
                int dist = i > j ? i - j : j - i;
                if (dist < min) {
                    min = dist;
                    nearestSample[i] = j;
                }
            }
            playbackRates[i] = (float) (1.0 * Math.pow(2, (i - nearestSample[i]) / 12.0));
        }
    }

    private boolean hasNoSamples() {
        for (int i = 0; i < samples.length; i++)
            if (samples[i] != null)
                return false;
        return true;
    }

    /**
     * Only note-on and note-off events produce MIDI events; pedal events only toggle whether
     * note-offs are written, so a note released while the pedal is down gets no note-off.
     */
    public com.ralvarex.core.MidiFile exportMidi(int instrument) {
        com.ralvarex.core.MidiTrack tempoTrack = new com.ralvarex.core.MidiTrack();
        com.ralvarex.core.event.meta.TimeSignature ts = new com.ralvarex.core.event.meta.TimeSignature();
        com.ralvarex.core.event.meta.Tempo tempo = new com.ralvarex.core.event.meta.Tempo();
        // 4/4 time at 40 bpm with a resolution of 480 ticks per quarter note, so one tick lasts
        // 1500 ms / 480 = 3.125 ms.
        ts.setTimeSignature(4, 4, 24, 8);
        tempo.setBpm((float) 40);
        tempoTrack.insertEvent(ts);
        tempoTrack.insertEvent(tempo);
        com.ralvarex.core.MidiTrack noteTrack = new com.ralvarex.core.MidiTrack();
        noteTrack.insertEvent(new com.ralvarex.core.event.ProgramChange(0, 0, instrument));
        boolean pedalDown = false;
        for (int i = 0; i < eventCount; i++) {
            // Millisecond times are scaled by 0.33 into ticks, so an event at 3000 ms lands on
            // tick 990.
            long onTime = (long) (0.33 * times[i]);
            int channel=0;
            switch (types[i]) {
                case 0:
                	// Offset 21 maps note index 0 to MIDI note 21 (A0, the lowest key of an 88-key
                	// piano), shifted by the global transpose; velocity is fixed at 101.
                	com.ralvarex.core.event.NoteOn on = new com.ralvarex.core.event.NoteOn(onTime, channel, 21 + notes[i] + MainActivity.transpose, 101);
                    noteTrack.insertEvent(on);
                    break;
                case 1:
                    if (!pedalDown) {
                        com.ralvarex.core.event.NoteOff off = new com.ralvarex.core.event.NoteOff(onTime, channel, 21 + notes[i] + MainActivity.transpose, 0);
                        noteTrack.insertEvent(off);
                    }
                    break;
                case 2:
                    pedalDown = true;
                    break;
                case 3:
                    pedalDown = false;
                    break;
            }
        }
        
        ArrayList<com.ralvarex.core.MidiTrack> tracks = new ArrayList<com.ralvarex.core.MidiTrack>();
        tracks.add(tempoTrack);
        tracks.add(noteTrack);
        return new com.ralvarex.core.MidiFile(480, tracks);
    }
    
    

    /**
     * Types 4 and 5 are dropped when they differ from the last accepted X or Y by less than a
     * fortieth of ContainerView.width; only accepted values update lastX or lastY.
     */
    public void addEvent(int value, byte type) {
        // skip position events too close to the previous one
        if (type == 4) {
            if (Math.abs(lastX - value) < ContainerView.width / 40)
                return;
            lastX = value;
        }
        if (type == 5) {
            if (Math.abs(lastY - value) < ContainerView.width / 40)
                return;
            lastY = value;
        }
        notes[eventCount] = value;
        // Times are milliseconds since start(), so start() must run before events are added.
        times[eventCount] = (int) (System.currentTimeMillis() - startTime);
        types[eventCount] = type;
        eventCount++;
        // The check runs after the write, so the next write index is always in bounds. Example:
        // the 6000th event fills index 5999, and the arrays then grow to 12000.
        if (eventCount >= eventCapacity) {
            eventCapacity += 6000;
            notes = AppUtils.resizeIntArray(notes, eventCapacity);
            times = AppUtils.resizeIntArray(times, eventCapacity);
            types = AppUtils.resizeByteArray(types, eventCapacity);
            Log.w("piano", "Maximum number of events reached - growing...");
        }
    }

    /**
     * Rebuilds the index array without this key, then removes the recording's own entry; commit()
     * writes synchronously.
     */
    public void deleteFromPrefs(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            JSONArray arr = new JSONArray(prefs.getString("recordings", "[]"));
            JSONArray newArr = new JSONArray();
            for (int i = 0, size = arr.length(); i < size; i++) {
                String item = arr.getString(i);
                if (!key.equals(item))
                    newArr.put(item);
            }
            editor.putString("recordings", newArr.toString());
            editor.remove(key);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A "midi" instrument setting is rendered with grand_piano instead, with a toast. If the
     * chosen instrument yields no sample at all, grand_piano is loaded as a fallback. computeRates
     * must run last because it reads the loaded slots.
     */
    public void loadSamples(final Context context, ProgressDialog progress) throws FileNotFoundException {
        String instrument = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("selected_instrument", "grand_piano");
        if (instrument.equals("midi")) {
            instrument = "grand_piano";
            MainActivity.uiHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.error_midi_export_not_supporing, Toast.LENGTH_LONG).show();
                }
            });
        }
        samples = KeyImages.loadSamples(context.getResources(), instrument, progress);
        if (hasNoSamples()) {
            Log.w("piano", "Could not load any sample.");
            samples = KeyImages.loadSamples(context.getResources(), "grand_piano", progress);
            MainActivity.uiHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.error_only_wav_samples_are_supported, Toast.LENGTH_LONG).show();
                }
            });
        }
        computeRates();
    }

    /**
     * With alertEdit set, only a title dialog is shown; OK stores the new title and calls save
     * again without the dialog, and Cancel does nothing.
     */
    public void save(final Context context, final Context contextUI, boolean alertEdit) {
        if (alertEdit) {
            AlertDialog.Builder builder = new AlertDialog.Builder(contextUI);
            final EditText titleField = new EditText(contextUI);
            titleField.setText(title);
            titleField.setSelection(0, title.length());
            builder.setMessage(R.string.enter_recording_title).setView(titleField)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            title = titleField.getText().toString();
                            save(context, contextUI, false);
                        }
                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();
        } else {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                JSONArray arr = new JSONArray(prefs.getString("recordings", "[]"));
                boolean alreadyExists = false;
                for (int i = 0, size = arr.length(); i < size; i++) {
                    String item = arr.getString(i);
                    if (key.equals(item)) {
                        alreadyExists = true;
                        break;
                    }
                }
                // The full JSON goes under the recording's own key, and the key is appended to the
                // "recordings" index only when absent, so saving again overwrites the entry
                // instead of listing it twice.
                editor.putString(key, toJson().toString());
                if (!alreadyExists) {
                    arr.put(key);
                    editor.putString("recordings", arr.toString());
                }
                editor.commit();
                Toast.makeText(context, R.string.toast_record_saved, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.error_saving_record, Toast.LENGTH_LONG).show();
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("title", title);
            json.put("date", date);
            JSONArray events = new JSONArray();
            for (int i = 0; i < eventCount; i++) {
                JSONArray eventJson = new JSONArray();
                eventJson.put(notes[i]);
                eventJson.put(times[i]);
                eventJson.put(types[i]);
                events.put(eventJson);
            }
            json.put("events", events);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Passing null as the UI context works because the non-dialog branch of save uses only the
     * first context.
     */
    public void renameAndSave(String title, Context context) {
        this.title = title;
        save(context, null, false);
    }

    /**
     * Public and static; it is reset at the start of renderAudio and rechecked every 50 blocks, so
     * setting it to true stops the render and makes it return null.
     */
    public static boolean exportFailed = false;

    public byte[] renderAudio(final Context context, ProgressDialog progress) {
        exportFailed = false;
        try {
            loadSamples(context, progress);
        } catch (Throwable e) {
            exportFailed = true;
            showErrorDialog(progress.getContext(), R.string.error_exporting_recording, "Could not load sounds: " + e);
            return null;
        }
        if (exportFailed)
            return null;
        int sampleRate = PianoSampler.instance.nativeSampleRate();
        // One extra second is added after the last event time. Example: 44100 Hz and a 2000 ms
        // duration give 132300 samples, i.e. 264600 bytes.
        int nsamples = (int) (sampleRate * (getDuration() / 1000.0f + 1));
        // Gain removed from each releasing voice per output sample, scaled by the volume setting.
        float releaseRate = PianoSampler.releaseRate / 2800f * MainActivity.soundVolume;
        byte[] result = null;
        try {
            result = new byte[nsamples * 2];
        } catch (Throwable e) {
            exportFailed = true;
            showErrorDialog(progress.getContext(), R.string.error_exporting_recording, "Could not allocate buffer: " + e);
            return null;
        }
        if (exportFailed)
            return null;
        // Eight voice slots are reused round-robin through nextNote, so a ninth simultaneous
        // note-on overwrites the oldest slot.
        int maxPolyphony = 8;
        int[] activeNotes = new int[maxPolyphony];
        float[] activeNotesPosition = new float[maxPolyphony];
        float[] noteGain = new float[maxPolyphony];
        boolean[] releasing = new boolean[maxPolyphony];
        int nextNote = 0;
        for (int i = 0; i < maxPolyphony; i++) {
            activeNotes[i] = -1;
            noteGain[i] = 1f;
        }
        float curTime = 0;
        boolean pedalDown = false;
        progress.incrementProgressBy(1);
        // Audio is produced in blocks of 64 samples, and at most one event is consumed per block,
        // once curTime has passed that event's time.
        for (int cnt = 0; cnt < nsamples - 64; cnt += 64) {
            if (playIndex < eventCount) {
                int note = 1 * notes[playIndex];
                int time = 1 * times[playIndex];
                byte type = types[playIndex];
                if (curTime > time) {
                    if (type == 0 || type == 1) {
                        if (type == 0) {
                            activeNotes[nextNote] = note;
                            activeNotesPosition[nextNote] = 0;
                            noteGain[nextNote] = 1 * MainActivity.soundVolume;
                            releasing[nextNote] = false;
                            nextNote = (nextNote + 1) % maxPolyphony;
                        }
                        if (type == 1) {
                            // With the pedal down, a note-off changes nothing; the notes keep
                            // sounding until a pedal-up releases every active voice.
                            if (!pedalDown) {
                                for (int i = 0; i < maxPolyphony; i++) {
                                    if (activeNotes[i] == note)
                                        releasing[i] = true;
                                }
                            }
                        }
                    }
                    if (type == 2)
                        pedalDown = true;
                    if (type == 3) {
                        pedalDown = false;
                        for (int i = 0; i < maxPolyphony; i++) {
                            if (activeNotes[i] != -1) {
                                releasing[i] = true;
                            }
                        }
                    }
                    playIndex++;
                }
            }
            for (int i = 0; i < 64; i++) {
                short v = 0;
                for (int j = 0; j < maxPolyphony; j++) {
                    int note = activeNotes[j];
                    if (note != -1) {
                        // note + transpose indexes the 128-slot rate and sample tables, so it must
                        // stay in 0..127.
                        int idx = note + MainActivity.transpose;
                        int nearestSample = this.nearestSample[idx];
                        short[] sample = samples[nearestSample];

                        if (playbackRates[idx] == 1) {
                            v += (short) (sample[(int) activeNotesPosition[j]] * noteGain[j]);
                        } else {
                            // Linear interpolation between neighbouring samples. Example: at
                            // position 10.25 with sample[10] = 100 and sample[11] = 200, the
                            // output is 0.25 * 200 + 0.75 * 100 = 125.
                            float frac = activeNotesPosition[j] - (int) activeNotesPosition[j];
                            int s1 = sample[(int) activeNotesPosition[j]];
                            int s2 = sample[(int) activeNotesPosition[j] + 1];
                            v += (short) ((frac * s2 + (1 - frac) * s1) * noteGain[j]);
                        }
                        activeNotesPosition[j] += playbackRates[idx];
                        // The voice stops when its position reaches length - 1, which keeps the
                        // index + 1 read above inside the sample.
                        if (activeNotesPosition[j] >= samples[nearestSample].length - 1) {
                            activeNotes[j] = -1;
                        }
                    }
                    // Release lowers gain by releaseRate on every sample, and the slot is freed
                    // once gain reaches zero.
                    if (releasing[j]) {
                        noteGain[j] -= releaseRate;
                        if (noteGain[j] <= 0)
                            activeNotes[j] = -1;
                    }
                }
                // Stores 16-bit little-endian PCM: low byte first, then high byte.
                result[(cnt + i) * 2 + 0] = (byte) (v & 0x00FF);
                result[(cnt + i) * 2 + 1] = (byte) ((v & 0xFF00) >> 8);
            }
            // curTime is in milliseconds: at 44100 Hz, 64 samples are about 1.45 ms per block.
            curTime += 64 / (sampleRate / 1000f);
            int n = cnt / 64;
            if (n % 50 == 0 && progress != null) {
                // Rendering fills the progress range from 43 to 85; the bar is updated every 50
                // blocks.
                progress.setProgress(43 + 42 * cnt / (nsamples - 64));
                if (exportFailed)
                    return null;
            }
        }
        return result;
    }

    public int getDuration() {
        // The last event's time is taken as the duration, because events are appended in time
        // order.
        return times[eventCount - 1];
    }

    public void start() {
        recording = true;
        startTime = System.currentTimeMillis();
        eventCount = 0;
    }

    /**
     * Shifts every time so that the first note-on falls at 1 ms; if there is no note-on, the first
     * event is used. Example: a first note at 850 ms subtracts 849 from all times, and a pedal
     * event at 500 ms becomes -349.
     */
    public void shiftTimes() {
        if (eventCount == 0)
            return;
        int minTime = times[0];
        for (int i = 0; i < eventCount; i++)
            if (types[i] == 0) {
                minTime = times[i];
                break;
            }
        for (int i = 0; i < eventCount; i++)
            times[i] -= (minTime - 1);
    }

    /**
     * True when no event is a note-on (type 0), even if pedal or position events were recorded.
     */
    public boolean hasNoNotes() {
        for (int i = 0; i < eventCount; i++)
            if (types[i] == 0)
                return false;
        return true;
    }
}
