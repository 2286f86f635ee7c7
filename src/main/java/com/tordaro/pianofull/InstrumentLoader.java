/*
 * Loads the instrument list in the background and fills the panel's scroll list with it. The first
 * argument is the target ViewScroll and the second is the request URL. The server's JSON array is
 * cached in default shared preferences under "instruments". When a cache exists it is used at
 * once, and a separate thread refreshes it for later runs. The text is parsed by the owning
 * panel's loadInstruments. On the UI thread, onPostExecute stores the result on the panel, adds
 * one placeholder per instrument, and starts threads that swap in the real icons.
 */
package com.tordaro.pianofull;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.tordaro.widgets.ScrollItem;
import com.tordaro.widgets.ViewScroll;

import org.json.JSONArray;
import org.json.JSONException;

class InstrumentLoader extends AsyncTask<Object, Object, Object> {

	/**
	 * Taken from the first execute argument, while onPreExecute clears the owner's list field
	 * instead.
	 */
	ViewScroll list;
	
	final InstrumentPanel owner;
	
	InstrumentLoader(InstrumentPanel owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	protected Object doInBackground(Object... params) {

		list = (ViewScroll) params[0];
		final String requestUrl = (String) params[1];
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(owner.context);
		
		String responseText = pref.getString("instruments", null);
		// With no cache the fetch blocks this task, and a failed fetch returns null, which
		// onPostExecute reports as a loading error.
		if (responseText == null)
		{
			responseText = AppUtils.fetchUrlText(requestUrl);
			if (responseText != null)
			{
				// saving server response
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("instruments", responseText);
				edit.commit();
			}
			else
			{
				return null;
			}
		}
		// cached response exists, refresh the instruments in background
		else
		{
			// This refresh runs in parallel and only updates the cache, so its data appears the
			// next time the list loads.
			new Thread()
			{
				public void run()
				{
					String responseText = AppUtils.fetchUrlText(requestUrl);
					if (responseText != null)
					{
						try
						{
							// Only a non-empty, parseable JSON array replaces the cache, so an
							// empty or broken reply keeps the old list.
							if ((new JSONArray(responseText)).length() > 0)
							{
								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(owner.context);
								// saving server response
								SharedPreferences.Editor edit = pref.edit();
								edit.putString("instruments", responseText);
								edit.commit();
							}
						}
						catch (JSONException exc)
						{
							Log.e("piano", "Got invalid data from server, don't cache it: " + exc);
						}
					}
				}
			}.start();
		}
		
		try
		{
			// A parse failure also yields null, taking the same error path as a failed fetch.
			return owner.loadInstruments(responseText);
		}
		catch (Exception e)
		{
			Log.e("piano", "Error reading instruments: " + e);
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPreExecute() {
		owner.list.clearItems();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		Instrument[] instruments = (Instrument[]) result;
		// Assigned even when null, so the panel's array reflects the failed load.
		owner.instruments = instruments;
		
		if (owner.instruments == null)
		{
			Toast toast = Toast.makeText(owner.context, R.string.error_loading_instruments, Toast.LENGTH_SHORT);
			toast.show();
			
			owner.hide(true);
		}
		else
		{
			// One placeholder per instrument keeps list positions equal to array indexes, so the
			// icon threads can address items by index before any icon arrives.
			for (int k=0; k<owner.instruments.length; k++)
			{
				if (owner.instruments[k].hasIcon())
					list.appendBitmap(null);
				else
					list.addDefaultItem();
			}
			
			// Reads owner.instruments through the static panel instance, so the array must already
			// be set, as it was just above.
			int currentIndex = InstrumentPanel.getSelectedIndex();
			if (currentIndex != -1)
				list.scrollToPosition(currentIndex, false);
			
			for (int i=0; i<owner.instruments.length; i++)
			{
				
				final int index = i;
				final Instrument instrument = owner.instruments[i];
				
				// load instrument icon
				if (instrument.hasIcon())
				{
					// One thread per instrument that has its own icon, so slow icons load
					// concurrently.
					new Thread()
					{
						public void run()
						{
							if (instrument.icon == null || instrument.icon == KeyImages.noImage)
								instrument.loadIcon();

							// Custom instruments get a whole new item with an edit badge and their
							// title, while the others only have their bitmap swapped in.
							if (instrument.folderName.contains("custom_instrument") && instrument.isAvailable())
							{
								ScrollItem item = new ScrollItem();
								item.bitmap = instrument.icon;
								item.badge = KeyImages.loadBitmap(MainActivity.resources, R.drawable.edit_button);
								item.label = instrument.title;
								
								list.replaceItem(item, index);
							}
							else
								list.setBitmapAt(instrument.icon, index);
						}
					}.start();
				}
			}
			
			// icons of the remaining instruments, loaded in one thread
			new Thread()
			{
				// Instruments without their own icon are handled sequentially here on a single
				// thread.
				public void run() {
					
					for (int i=0; i<owner.instruments.length; i++)
					{
						final int index = i;
						final Instrument instrument = owner.instruments[i];
						
						if (!instrument.hasIcon())
						{	
							if (instrument.icon == null || instrument.icon == KeyImages.noImage)
								instrument.loadIcon();
							
							if (instrument.folderName.contains("custom_instrument") && instrument.isAvailable())
							{
								ScrollItem item = new ScrollItem();
								item.bitmap = instrument.icon;
								item.badge = KeyImages.loadBitmap(MainActivity.resources, R.drawable.edit_button);
								item.label = instrument.title;

								list.replaceItem(item, index);
							}
							else
								list.setBitmapAt(instrument.icon, index);
						}
					}
				};
			}.start();
			
			owner.hintView.setVisibility(View.GONE);
			
			list.setVisibility(View.VISIBLE);
			list.postInvalidate();
		}
	}
}
