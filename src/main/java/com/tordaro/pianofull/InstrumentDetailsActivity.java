/*
 * Shows one instrument's image, title and description, and lets the user buy it through the a_2
 * billing calls, play a streamed preview, or open the full version's market page. onCreate finds
 * the instrument from the "instrument_name" extra and routes all three buttons to onClick. When
 * MainActivity allows billing, it also registers a helper whose callbacks feed
 * setBillingSupported, onPurchaseResponse and onTransactionStateChanged. Purchase flags go to the
 * default shared preferences under "instrument_<name>_purchased", and a d.a entry for this
 * instrument's item ends the activity with a result. The preview player sits in one field that
 * onClick, the player callbacks and onPause share; each one that releases it also sets it to null.
 */
package com.tordaro.pianofull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class InstrumentDetailsActivity extends Activity implements
	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener {
	
	/**
	 * Static, so every instance of this activity shares it and other classes can read it; onResume
	 * sets it true and onPause sets it false.
	 */
	public static boolean resumed = false;
	
	/**
	 * Changed only through setBillingSupported; while it is false, the buy button shows dialog 2
	 * instead of starting a purchase.
	 */
	private boolean billingSupported = false;
	private boolean mediaPrepared = false;

	/**
	 * Created in onCreate only when MainActivity allows billing; restoreTransactions and onDestroy
	 * both use it.
	 */
	private net.robotmedia.billing.helper.a billingHelper;

	Instrument instrument;
	/**
	 * Null whenever no preview is playing or preparing; onClick tests it for null to decide
	 * between starting and stopping a preview.
	 */
	MediaPlayer mediaPlayer;
	
	/**
	 * Set true in onCreate, and set back to false by finishWithPurchase, onTransactionStateChanged
	 * and refreshOwnedPurchases for d.b or d.c entries.
	 */
	public static boolean purchaseFlowActive = false;
	
	/**
	 * Returns RESULT_OK to whichever activity started this one for a result, with "purchased" set
	 * to true and the instrument's folderName, then closes this screen.
	 */
	final void finishWithPurchase() {
		Intent intent = new Intent();
		intent.putExtra("purchased", true);
		intent.putExtra("instrument_name", instrument.folderName);
		// Set the Activity's result
		setResult(RESULT_OK, intent);
		purchaseFlowActive = false;
		finish();
		
	}
    
	private void refreshOwnedPurchases() {
		try {
			// Each element returned by a_2.b(this) carries an item id e and a state f, and entries
			// whose f is none of d.a, d.b or d.c are skipped. An exception ends the loop early,
			// but preferences already committed stay written.
			for (net.robotmedia.billing.a.c transaction : net.robotmedia.billing.a_2.b(this)) {
				if (transaction.f == net.robotmedia.billing.a.d.a) {
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					// The key drops the six characters of the "piano." prefix, so the id
					// "piano.organ" writes instrument_organ_purchased.
					editor.putBoolean("instrument_" + transaction.e.substring(6) + "_purchased", true);
					editor.commit();
					
					//Finish with success, if we purchased this
					if (transaction.e.equals("piano." + instrument.folderName)) {
						// runOnUiThread runs the task at once when it is already on the UI thread
						// and posts it there otherwise, so finish is always called from the UI
						// thread.
						runOnUiThread(new Runnable() { 
							public void run() { 
								finishWithPurchase(); 
							} 
						} );
					}
				}
				// These two states write false, so an instrument flagged earlier becomes locked
				// again, and the purchase flow is marked as over.
				if (transaction.f == net.robotmedia.billing.a.d.b || transaction.f == net.robotmedia.billing.a.d.c) {
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editor.putBoolean("instrument_" + transaction.e.substring(6) + "_purchased", false);
					editor.commit();
					purchaseFlowActive = false;
				}
			}
		} catch (Exception exception) {
			Log.e("piano.billing", "Error updating owned items: " + exception);
			exception.printStackTrace();
		}
	}
	
    private void restoreTransactions() {
        // a_2.c(this) is called only when billingHelper.b() returns false; otherwise this method
        // does nothing.
        if (!billingHelper.b()) {
            Log.i("piano.billing", "restoring transactions...");
            net.robotmedia.billing.a_2.c(this);
        } 
    }

	public void onTransactionStateChanged(String itemId, net.robotmedia.billing.a.d state) {
		Log.i("piano.billing", "Transaction state for " + itemId + ": " + state);
		
    	// Ignores itemId and state and rereads every entry instead, which may finish the activity.
    	refreshOwnedPurchases();
    	purchaseFlowActive = false;

	}

	public void onPurchaseResponse(String itemId, net.robotmedia.billing.k response) {
		Log.i("piano.billing", "requestPurchaseResponse for " + itemId + ": " + response);
		
		// Only k.g and k.f get a toast and a call to a_2.c, and every other response is only
		// logged. Both branches go through runOnUiThread so the toast is shown from the UI thread.
		if (response == net.robotmedia.billing.k.g) {
			runOnUiThread(new Runnable() { 
				public void run() {
					android.widget.Toast.makeText(getApplicationContext(), R.string.error_purchasing, android.widget.Toast.LENGTH_LONG).show();
		    		net.robotmedia.billing.a_2.c(InstrumentDetailsActivity.this);
				} 
			});
		}
		if (response == net.robotmedia.billing.k.f) {
			runOnUiThread(new Runnable() { 
				public void run() {
					android.widget.Toast.makeText(getApplicationContext(), R.string.restoring_transactions, android.widget.Toast.LENGTH_LONG).show();
		    		net.robotmedia.billing.a_2.c(InstrumentDetailsActivity.this);
				} 
			});
		}

	}

	/**
	 * Called from the helper's a(boolean) callback; a true value also triggers
	 * restoreTransactions.
	 */
	public void setBillingSupported(boolean supported) {
    	billingSupported = supported;
    	if (supported) {
    		restoreTransactions();
    	}
	}
	
	/**
	 * Does nothing, so the button keeps the buffering icon that onClick set until onPrepared
	 * replaces it.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
	}
	
	public void onClick(View v) {
		// The three id checks are separate ifs, but a view has only one id, so at most one branch
		// runs per tap.
		if (v.getId() == R.id.instrument_buy_button) {
			if (MainActivity.billingEnabled || MainActivity.billingCancellable) {
				if (!billingSupported) { 
					showDialog(2);
				} else {
					// The item id is "piano." plus folderName, the same form refreshOwnedPurchases
					// matches, so folder "organ" buys "piano.organ".
					net.robotmedia.billing.a_2.a(this, "piano." + instrument.folderName, true, null);
				}
			} else {
				showDialog(3);
			}
		}
		if (v.getId() == R.id.instrument_preview_button) {
			// Created on the UI thread, so runnables the worker posts to it run on the UI thread,
			// where views and the mediaPlayer field are touched.
			final Handler handler = new Handler();		
			if (mediaPlayer == null) {
				// The player is made here, so a second tap or a pause finds it at once; a worker
				// thread sets it up, and onPrepared starts playback once prepareAsync completes.
				final MediaPlayer player = mediaPlayer = new MediaPlayer();
				// The setup runs on its own thread. init hands in the handler and the tapped view
				// and returns the runnable, so start can follow in the same expression.
				new Thread(new Runnable() {
					public void run() {
						player.setOnBufferingUpdateListener(InstrumentDetailsActivity.this);
						player.setOnPreparedListener(InstrumentDetailsActivity.this);
						player.setOnCompletionListener(InstrumentDetailsActivity.this);
						
						try {
							player.setDataSource(instrument.previewUrl);
							player.setAudioStreamType(AudioManager.STREAM_MUSIC);
							player.prepareAsync();
						} catch (Exception e) {
							handler.post(new Runnable() { public void run() {
								// Unless a stop or a pause has dropped it already, the broken player
								// is dropped, so the next tap tries again.
								if (mediaPlayer != player) return;
								Toast.makeText(getApplicationContext(), R.string.error_playing_preview, Toast.LENGTH_SHORT).show();
								player.release();
								mediaPlayer = null;
							} });
							// Returning here skips the buffering icon, so the button keeps its
							// current icon after a failure.
							return;
						}
						
						// Reached only when prepareAsync was called without an exception.
						handler.post(new Runnable() { public void run() {
							((Button)view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.buffering, 0);
						} });

					}
					
					private Handler handler;
					private View view;
					
					// The handler and view are stored in fields rather than captured, and run
					// reads them from there; init is called once, before start.
					Runnable init(Handler handler, View view) {
						this.handler = handler;
						this.view = view;
						return this;
					}
				}.init(handler, v)).start();
			} else {
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.playing, 0);
				// A second tap stops the preview and releases the player, also one still preparing,
				// so that onPrepared never starts it.
				if (mediaPlayer != null) {
					// stop is called only while the player is playing; a player that is still
					// preparing is released directly.
					if (mediaPlayer.isPlaying())
						mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}
		if (v.getId() == R.id.buy_full_version_button) {
			Uri market = Uri.parse("market://details?id=com.example.pianofull");
			Intent intent = new Intent(Intent.ACTION_VIEW, market);
			// startActivity throws when no app handles the market link, and that exception becomes
			// a short toast.
			try {
				startActivity(intent);
			} catch (Exception exception) {
				android.widget.Toast.makeText(getApplicationContext(), R.string.error_could_not_go_to_market, android.widget.Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * When a preview ends, this restores the play icon and releases the player, so the next tap
	 * builds a new one.
	 */
	public void onCompletion(MediaPlayer mp) {
		((Button)findViewById(R.id.instrument_preview_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.playing, 0);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.instrument_details);
        
        // The caller must put "instrument_name" in the extras; the instrument found here supplies
        // the icon, title, description, preview URL and folder name used below.
        String instrumentName = getIntent().getExtras().getString("instrument_name");
        instrument = InstrumentPanel.findInstrument(instrumentName);
        ((ImageView)findViewById(R.id.instrument_image_view)).setImageBitmap(instrument.icon);
        ((TextView)findViewById(R.id.instrument_title_text_view)).setText(instrument.title);
        ((TextView)findViewById(R.id.instrument_description_text_view)).setText(instrument.description);
        
        findViewById(R.id.instrument_buy_button).setOnClickListener(this);
        findViewById(R.id.instrument_preview_button).setOnClickListener(this);
        findViewById(R.id.buy_full_version_button).setOnClickListener(this);

        if (MainActivity.fullVersion)
        	findViewById(R.id.buy_full_version_button).setVisibility(View.GONE);

        // The preview plays instrument.previewUrl as its data source, so it is hidden when there
        // is none.
        findViewById(R.id.instrument_preview_button).setVisibility(instrument.previewUrl == null ? View.GONE : View.VISIBLE);
        
        purchaseFlowActive = true;
        
        try {
	        if (MainActivity.billingEnabled || MainActivity.billingCancellable) {
	        	// The anonymous helper forwards three of its four callbacks to this activity's
	        	// methods and ignores b(boolean).
	        	this.billingHelper = new net.robotmedia.billing.helper.a(this)  {

	        	    @Override
	        	    public void a(boolean supported) {
	        	    	setBillingSupported(supported);
	        	    }

	        	    @Override
	        	    public void b(boolean supported) { }

	        	    @Override
	        	    public void a(String itemId, net.robotmedia.billing.k response) {
	        	    	onPurchaseResponse(itemId, response);
	        	    }
	
	        	    @Override
	        	    public void a(String itemId, net.robotmedia.billing.a.d state) {
	        	    	onTransactionStateChanged(itemId, state);
	        	    }
	
	        	};
	  
	        	// The helper is registered and this activity is passed to a_2 before the first
	        	// refresh reads the owned entries.
	        	net.robotmedia.billing.a_2.a(billingHelper);
	        	net.robotmedia.billing.a_2.a(this);
	
	        	refreshOwnedPurchases();
	        }
        } catch (Exception exception) {
        	// Any failure during billing setup is logged and reported with a long toast, and the
        	// screen stays open.
        	Log.e("piano", "Could not init billing: " + exception);
        	Toast.makeText(getApplicationContext(), R.string.error_billing_not_supported_message, Toast.LENGTH_LONG).show();
        }
        // With billing disabled but cancellable, dialog 3 appears as soon as the screen opens, and
        // the buy button still takes the billing path.
        if (!MainActivity.billingEnabled && MainActivity.billingCancellable)
        	showDialog(3);
	}
	
    /**
     * Through showDialog, the Activity calls this once per id and keeps the dialog, so
     * billingMessage and billingLink are read when each dialog is first shown. Unknown ids return
     * null.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	AlertDialog.Builder builder;
	    switch(id) {
	    case 3:
	    	builder = new AlertDialog.Builder(this);
	    	builder.setMessage(MainActivity.billingMessage);
	    	builder.setCancelable(true);
	    	// Without billingLink there is no OK button, only Cancel.
	    	if (MainActivity.billingLink != null) {
		    	builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri market = Uri.parse(MainActivity.billingLink);
						Intent intent = new Intent(Intent.ACTION_VIEW, market);
						try {
							startActivity(intent);
						} catch (Exception exception) {
							android.widget.Toast.makeText(getApplicationContext(), R.string.error_could_not_go_to_market, android.widget.Toast.LENGTH_SHORT).show();
						}
						
						dialog.cancel();
					}
				});
	    	}
	    	builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();					
				}
			});
	    	dialog = builder.create();
	    	break;
	    // Dialog 2 is a fixed warning whose OK button only closes it.
	    case 2:
	    	builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.error_billing_not_supported_title)
	    		.setIcon(android.R.drawable.stat_sys_warning)
	    		.setMessage(R.string.error_billing_not_supported_message)
	    		.setCancelable(true)
	    		.setPositiveButton(android.R.string.ok, null);
	    	dialog = builder.create();
	    	break;
	    default:
	        dialog = null;
	    }
	    return dialog;
    }

	@Override
	protected void onDestroy() {
        // Hands billingHelper to a_2.b before super.onDestroy runs.
        net.robotmedia.billing.a_2.b(billingHelper);
		super.onDestroy();
	}

	/**
	 * Leaving the foreground always stops and releases the preview player, also one still
	 * preparing, so that it never starts in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void onPrepared(MediaPlayer mp) {
		((Button)findViewById(R.id.instrument_preview_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.stop, 0);
		// mp is the player that has just finished preparing, and it starts as soon as it is ready.
		mp.start();
		// Marks that a preview has been prepared.
		mediaPrepared = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry sessions open in onStart and close in onStop, pairing each start with one end.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
