/*
 * Holds the instrument array and drives the panel used to pick one. The constructor records itself
 * in a static instance, so static lookups such as findInstrument and getSelectedIndex can run even
 * before the panel is shown. show stores the context and views, fades the list in and starts an
 * InstrumentLoader, which calls back into loadInstruments and fills instruments. loadInstruments
 * orders the entries as an "add custom" slot, then custom instruments saved on disk, then MIDI,
 * then the server's instruments. The chosen instrument is stored by folder name under
 * "selected_instrument". A tap either goes to the listener or opens the custom-instrument editor.
 */
package com.tordaro.pianofull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.tordaro.widgets.ViewScroll;

import java.io.File;
import java.io.IOException;

/*
 * List of instruments panel, used for selecting an instrument
 */
public class InstrumentPanel implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Indexes match positions in the scroll list, which is how clicks and the selected index map
	 * to instruments.
	 */
	Instrument[] instruments;
	/**
	 * Set by show and by getSelectedInstrument; the preference lookups read it.
	 */
	public Context context;
	View hintView;
	ViewScroll list;
	
	/**
	 * Gates both click handlers, and it turns false as soon as hide starts, even while the
	 * fade-out still runs.
	 */
	public boolean visible;
	/**
	 * True while the background fade-in thread or a slow hide is still running.
	 */
	public boolean animating;
	private InstrumentSelectListener listener;
	
	public static InstrumentPanel instance;
	
	/**
	 * Returns the grand piano when the cached list cannot be loaded or when no entry has the given
	 * folder name.
	 */
	public static Instrument findInstrument(String folderName)
	{
		if (instance == null)
		{
			instance = new InstrumentPanel();
		}
		
		if (instance.instruments == null)
		{
			try {
				// called maybe before any instrument panel creation
				// load cached instruments
				instance.loadCachedInstruments();
			} catch (Exception e) {
				Log.e("piano", "Instruments: error loading cached instruments, using default: " + e);
				return Instrument.createGrandPiano();
			}
		}
		
		for (int i=0; i<instance.instruments.length; i++)
		{
			if (instance.instruments[i].folderName.equals(folderName))
			{
				return instance.instruments[i];
			}
		}
		
		return Instrument.createGrandPiano();
	}
	
	public InstrumentPanel()
	{
		instance = this;
	}
	
	/**
	 * True if any purchased instrument exists other than grand piano, MIDI and any custom one;
	 * instance.instruments must already be loaded.
	 */
	public static boolean hasDownloadedInstrument(Context context)
	{
		for (int i=0; i<instance.instruments.length; i++)
		{
			if (!instance.instruments[i].folderName.equals("grand_piano") &&
				!instance.instruments[i].folderName.equals("midi") &&
				!instance.instruments[i].folderName.contains("custom") &&
				instance.instruments[i].isPurchased(context))
				return true;
		}
		
		return false;
	}
	
	public void fetchInstruments()
	{
		// The argument order, list first and then URL, is what InstrumentLoader.doInBackground
		// expects.
		new InstrumentLoader(this).execute(list, "http://instruments.example/piano/instruments");
	}
	
	public void show(Context context, ViewScroll list, View hintView)
	{
		this.context = context;
		this.list = list;
		this.hintView = hintView;
		
		animating = true;
		Animation fade = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		
		list.setBackgroundColor(Color.argb(0, 0, 0, 0));
		final Handler handler = new Handler();
		// Steps i = 0, 7, ..., 154 give 23 posts raising the alpha from 7 to 161, one every 20 ms,
		// for roughly 0.46 s of darkening.
		new Thread()
		{
			public void run()
			{
				for (int i=0; i<160; i+=7)
				{
					final int step = i + 7;
					
					handler.post(new Runnable()
					{
						public void run()
						{
							list.setBackgroundColor(Color.argb(step, 0, 0, 0));
						}
					});
					
					try {
						Thread.sleep(20);
					} catch (InterruptedException exc) {}
				}

				animating = false;
			}
		}.start();
		
		list.startAnimation(fade);
		
		// The hint appears only when nothing is cached, because only then does the list wait on
		// the network.
		if (!hasCachedInstruments())
		{
			hintView.startAnimation(fade);
			hintView.setVisibility(View.VISIBLE);
		}
		
		// Items from an earlier show are still present until the loader clears them, so this
		// scroll applies to the old list.
		if (list.getItemCount() > 0)
		{
			int currentIndex = getSelectedIndex();
			if (currentIndex != -1)
				list.scrollToPosition(currentIndex, false);
		}
		list.setVisibility(View.VISIBLE);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		
		// The list is re-fetched each time the panel is shown.
		fetchInstruments();
		visible = true;
	}
	
	public void setListener(InstrumentSelectListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * A slow hide fades the list out and hides it once the animation ends, while a fast hide hides
	 * it immediately.
	 */
	public void hide(boolean slow)
	{
		try {
			hintView.setVisibility(View.GONE);
			
			if (slow)
			{
				animating = true;
				
				Animation fade = AnimationUtils.loadAnimation(context, R.anim.fade_out);
				
				list.startAnimation(fade);
				
				fade.setAnimationListener(new Animation.AnimationListener()
				{
					
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						// Posted to the list so the visibility change runs after the animation
						// callback returns.
						list.post(new Runnable()
						{
							public void run()
							{
								list.setVisibility(View.GONE);
								hintView.clearAnimation();
								list.clearAnimation();
							
								animating = false;
							}
						});
					}
				});
			}
			else
			{
				list.setVisibility(View.GONE);
				hintView.clearAnimation();
				list.clearAnimation();
			}
		} catch (Exception e) {
			Log.e("piano", "Error hiding instruments: " + e);
			e.printStackTrace();
		}
		
		visible = false;
	}
	
	/**
	 * The context is stored on the static instance because getSelectedIndex reads it from there.
	 */
	public Instrument getSelectedInstrument(Context context)
	{
		instance.context = context;
		
		if (instruments == null)
		{
			try {
				// called maybe before any instrument panel creation
				// load cached instruments
				loadCachedInstruments();
			} catch (Exception e) {
				Log.e("piano", "error loading cached instruments, using default: " + e);
				return Instrument.createGrandPiano();
			}
		}
		

		return instruments[getSelectedIndex()];
	}

	/**
	 * Picks the stored folder name, defaulting to "grand_piano". It falls back to grand piano when
	 * that instrument is unavailable or not found. When AppUtils.isSonyDevice() is true and
	 * nothing is stored, MIDI is the default.
	 */
	static int getSelectedIndex()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance.context);
		
		// default instrument for Sony devices - MIDI
		if (!AppUtils.isSonyDevice() || pref.contains("selected_instrument"))
		{
			String selected = pref.getString("selected_instrument", "grand_piano");

			for (int i=0; i<instance.instruments.length; i++)
			{
				if (selected.equals(instance.instruments[i].folderName))
				{
					if (instance.instruments[i].isAvailable())
						return i;
					else
						return indexOfInstrument("grand_piano");
				}
			}
			
			return indexOfInstrument("grand_piano");
		}
		
		return indexOfInstrument("midi");
	}
	
	private static int indexOfInstrument(String name)
	{
		for (int i=0; i<instance.instruments.length; i++)
		{
			if (name.equals(instance.instruments[i].folderName))
			{
				return i;
			}
		}
		
		// Returns 2 when no entry has the given name.
		return 2;
	}
	
	private boolean hasCachedInstruments()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.contains("instruments");
	}

	private void loadCachedInstruments()
			throws IOException {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String cachedInstruments = pref.getString("instruments", null);
		
		instruments = loadInstruments(cachedInstruments);
	}
	
	Instrument[] loadInstruments(String json) throws IOException
	{
		// The JSON must be an array of objects, and this first nextToken consumes its opening
		// bracket.
		JsonParser jp = MainActivity.jsonFactory.createParser(json);
		jp.nextToken();
		
		// Starts with room for 64. The custom-instrument and server loops grow it, and the result
		// is trimmed to k at the end.
		Instrument[] instruments = new Instrument[64];
		int k = 0;
		
		Instrument[] customInstruments = loadCustomInstruments();
		
		// find the first free number for a new custom instrument
		boolean acceptLoop = false;
		// Tries 1, 2, 3 and so on until no custom folder name ends with the number. With
		// custom_instrument_1 and custom_instrument_2 present, 1 and 2 match and 3 is chosen.
		int customIndex = 0;
		do
		{
			acceptLoop = false;
			customIndex++;
			
			for (int i=0; i<customInstruments.length; i++)
			{
				if (customInstruments[i].folderName.endsWith(customIndex + ""))
				{
					acceptLoop = true;
				}
			}
		}
		while (acceptLoop);
		
		// The first entry is always the slot for creating a new custom instrument under the free
		// name.
		instruments[k] = Instrument.createCustom("custom_instrument_" + customIndex);
		instruments[k].imageUrl = "raw/icon_custom_instrument_add";
		k++;
		
		for (int i=0; i<customInstruments.length; i++)
		{
			instruments[k] = customInstruments[i];
			k++;

			// The array grows after each insert, so a free slot always remains for the MIDI entry
			// added next.
			if (k >= instruments.length)
				instruments = AppUtils.resizeInstrumentArray(instruments, k + 16);
		}
		
		instruments[k] = Instrument.createMidi();
		k++;
		
		while (jp.nextToken() != JsonToken.END_ARRAY)
		{
			Instrument inst = new Instrument();
			
			// Reads one instrument object. A nested "range" object gives the lowest and highest
			// keys, and a "sounds" array gives the sample files.
			while(jp.nextToken() != JsonToken.END_OBJECT)
			{
				String currentName = jp.getCurrentName();
				jp.nextToken();
				
				if (jp.getCurrentToken() == JsonToken.START_OBJECT)
				{
					if ("range".equals(currentName))
					{
						while (jp.nextToken() != JsonToken.END_OBJECT)
						{
							currentName = jp.getCurrentName();
							jp.nextToken();
							
							if ("to".equals(currentName))
								inst.highestKey = jp.getIntValue();
							if ("from".equals(currentName))
								inst.lowestKey = jp.getIntValue();
						}
					}
				}
				else if (jp.getCurrentToken() == JsonToken.START_ARRAY)
				{
					if ("sounds".equals(currentName))
					{
						// Room for 88 sounds, then trimmed to the number actually read.
						inst.files = new String[88];
						int soundCount = 0;
						while (jp.nextToken() != JsonToken.END_ARRAY)
						{
							inst.files[soundCount] = jp.getText();
							soundCount++;
						}
						inst.files = AppUtils.resizeStringArray(inst.files, soundCount);
					}
				}
				else
				{
					if ("description".equals(currentName))
						inst.description = jp.getText();
					else if ("title".equals(currentName))
						inst.title = jp.getText();
					else if ("midi_patch".equals(currentName))
						inst.midiIndex = jp.getIntValue();
					else if ("release_type".equals(currentName))
						inst.releaseType = jp.getIntValue();
					else if ("size".equals(currentName))
						inst.size = jp.getText();
					else if ("sustain_high_notes".equals(currentName))
						inst.sustainHighNotes = jp.getBooleanValue();
					else if ("name".equals(currentName))
						inst.folderName = jp.getText();
					else if ("image".equals(currentName))
						inst.imageUrl = jp.getText();
					else if ("preview_url".equals(currentName))
						inst.previewUrl = jp.getText();
				}
			}
			
			inst.localizeNames();
			
			// The array is grown before inserting, and the final resize below trims it to the k
			// entries filled.
			if (k >= instruments.length)
				instruments = AppUtils.resizeInstrumentArray(instruments, k + 16);
			instruments[k] = inst;
			k++;
		}
		
		instruments = AppUtils.resizeInstrumentArray(instruments, k);
		
		jp.close();
		
		return instruments;
	}
	
	/**
	 * Scans the instruments directory for entries whose names contain "custom_instrument", reads
	 * each one's info.json and keeps only those that are available. A missing directory gives an
	 * empty array.
	 */
	private Instrument[] loadCustomInstruments()
	{
		Instrument[] custom = new Instrument[64];
		int k = 0;
		
		String[] files = new File(Instrument.getInstrumentsDirectory()).list();
		if (files != null)
		{
			for (int i=0; i<files.length; i++)
			{
				String name = files[i];
				if (name.contains("custom_instrument"))
				{
					Instrument inst = Instrument.createCustom(name);
					inst.imageUrl = "raw/icon_custom_instrument_from_mic";
					inst.readJson(Instrument.getInstrumentsDirectory() + "/" + name + "/info.json");
					if (inst.isAvailable())
					{
						custom[k] = inst;
						k++;
						
						if (k >= custom.length)
							custom = AppUtils.resizeInstrumentArray(custom, k + 8);
					}
				}
			}
		}
		
		return AppUtils.resizeInstrumentArray(custom, k);
	}

	/**
	 * An id of 0 selects the instrument through the listener, and an id of 1 takes the quick-edit
	 * path through the long-click handler.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id)
	{
		if (visible)
		{
			if (id == 0)
			{
				if (listener != null)
					listener.onInstrumentSelected(instruments[index]);
			}
			// quick edit
			if (id == 1)
			{
				onItemLongClick(null, view, index, id);
			}
		}
	}

	/**
	 * Purchased or custom instruments open the editing activity with their folder name, and its
	 * result returns under MainActivity.REQUEST_CUSTOM_INSTRUMENT. Any other instrument is handled
	 * as a click. The event is consumed only while the panel is visible.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int index, long id) {
		if (visible)
		{
			Instrument current = instruments[index];
			if (current.isPurchased(view.getContext().getApplicationContext()) ||
					current.folderName.contains("custom_instrument"))
			{
				// show editing activity
				Activity activity = (Activity) view.getContext();
				Intent intent = new Intent(activity, CustomInstrumentActivity.class);
				intent.putExtra("instrument_name", current.folderName);
				activity.startActivityForResult(intent, MainActivity.REQUEST_CUSTOM_INSTRUMENT);
			}
			else
			{
				onItemClick(adapter, view, index, id);
			}
			
			return true;
		}
		
		return false;
	}
}
