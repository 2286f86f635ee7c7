/*
 * Robolectric tests of the ad module, driven only through public Batch calls against the test web
 * service that AdsTestSupport starts. They cover loading per placement, display into each format's
 * layout, click and close events, and lifetime display limits per ad and per loading mode. They
 * also cover restarts and the state sent with bundle requests. Each test builds its own
 * AdsTestSupport with automatic or manual loading, and the After method stops it so the SDK's
 * statics do not carry into the next test. Asynchronous results are awaited with waitUntil, which
 * runs the main looper.
 */
package com.batch.android.ads;

import static com.batch.android.ads.AdsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.AdActivity;
import com.batch.android.Batch;
import com.batch.android.R;
import com.batch.android.event.Event;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Ads through Batch.Ads, as an app uses them after Batch.onStart. */
@RunWith(RobolectricTestRunner.class)
public class AdModuleTest {
	/**
	 * Set by each test; the After method dereferences it, so every test must assign it.
	 */
	private AdsTestSupport sdk;

	@After
	public void stop() throws Exception {
		sdk.stop();
	}

	@Test
	public void eachPlacementsAdLoadsAndDisplaysInItsLayout() throws Exception {
		sdk = new AdsTestSupport(true);
		// Placements map in order to the rows of views: the first two share layout 1, rating uses
		// layout 2 and punchline layout 3. Each row is a title view and then an image view.
		String[] placements = {"screenshots", "screenshots-alt", "rating", "punchline"};
		int[][] views = {{R.id.layout1apptitletext, R.id.layout1icon}, {R.id.layout1apptitletext, R.id.layout1icon},
				{R.id.layout2apptitletext, R.id.layout2creativeimageview}, {R.id.layout3apptitletext, R.id.layout3creativelandscapebackground}};
		// Expected titles, index by index with placements.
		String[] titles = {"Drum Pads", "Guitar Chords", "Metronome", "Ear Trainer"};
		for (int i = 0; i < placements.length; i++) {
			String placement = placements[i];
			// With autoLoad on, ads arrive without a load call, so the test only waits for each
			// placement.
			waitUntil(() -> Batch.Ads.hasAdReadyForPlacement(placement));
			AdsTestSupport.Heard heard = new AdsTestSupport.Heard();
			AdActivity screen = sdk.display(placement, heard).get();
			assertEquals(titles[i], ((TextView) screen.findViewById(views[i][0])).getText().toString());
			// The cast fails unless the image view holds a BitmapDrawable.
			assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(views[i][1])).getDrawable()).getBitmap());
			// The list must become exactly one displayed event, which may arrive after the screen
			// opens.
			waitUntil(() -> heard.events.equals(Arrays.asList("displayed")));
		}
	}

	@Test
	public void theCallToActionOpensTheClickLinkAndCloseCancels() throws Exception {
		sdk = new AdsTestSupport(true);
		waitUntil(() -> Batch.Ads.hasAdReadyForPlacement("rating") && Batch.Ads.hasAdReadyForPlacement("punchline"));

		AdsTestSupport.Heard heard = new AdsTestSupport.Heard();
		ActivityController<AdActivity> screen = sdk.display("rating", heard);
		// The call to action finishes the screen and starts an activity for the click link.
		screen.get().findViewById(R.id.layout2calltoactionbutton).performClick();
		assertTrue(screen.get().isFinishing());
		Uri link = shadowOf(screen.get()).getNextStartedActivity().getData();
		// The query is stripped before the base link is compared, and the plt parameter must name
		// the placement.
		assertEquals("https://store.example/apps/metronome", link.buildUpon().clearQuery().build().toString());
		assertEquals("rating", link.getQueryParameter("plt"));
		// The screen is taken through to destroy before waiting; the expected order is displayed,
		// clicked, closed.
		screen.pause().stop().destroy();
		waitUntil(() -> heard.events.equals(Arrays.asList("displayed", "clicked", "closed")));

		// The same listener is reused, so its list is cleared first.
		heard.events.clear();
		screen = sdk.display("punchline", heard);
		// Close starts no activity and reports cancelled before closed.
		screen.get().findViewById(R.id.layout3closeButton).performClick();
		assertTrue(screen.get().isFinishing());
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		screen.pause().stop().destroy();
		waitUntil(() -> heard.events.equals(Arrays.asList("displayed", "cancelled", "closed")));
	}

	@Test
	public void aLifetimeLimitOfOneHidesTheAdAfterOneDisplay() throws Exception {
		// Manual loading: the ad loads only on request, and the listener hears the result.
		sdk = new AdsTestSupport(false);
		AdsTestSupport.Heard heard = new AdsTestSupport.Heard();
		Batch.Ads.loadForPlacement("rating", heard);
		waitUntil(() -> heard.events.size() == 1);
		assertEquals("available rating", heard.events.get(0));
		assertTrue(Batch.Ads.hasAdReadyForPlacement("rating"));

		// This one display uses up the rating ad's lifetime limit of one, so the next load reports
		// NO_AD_AVAILABLE.
		sdk.display("rating", null);
		Batch.Ads.loadForPlacement("rating", heard);
		waitUntil(() -> heard.events.size() == 2);
		assertEquals("NO_AD_AVAILABLE rating", heard.events.get(1));
	}

	@Test
	public void aModeLifetimeLimitOfOneStopsEveryAdOfTheModeAfterOneDisplay() throws Exception {
		// A mode limit of one, registered for AUTO_LOAD here and for ADS in the second half.
		sdk = new AdsTestSupport(true, 1);
		waitUntil(() -> Batch.Ads.hasAdReadyForPlacement("screenshots") && Batch.Ads.hasAdReadyForPlacement("punchline"));
		// Displaying punchline uses the mode's only display, so screenshots, another placement,
		// stops being ready too.
		sdk.display("punchline", null);
		waitUntil(() -> !Batch.Ads.hasAdReadyForPlacement("screenshots"));
		// Stopped by hand so that a fresh setup can try the same limit with manual loading; the
		// After method stops the second one.
		sdk.stop();

		sdk = new AdsTestSupport(false, 1);
		AdsTestSupport.Heard heard = new AdsTestSupport.Heard();
		Batch.Ads.loadForPlacement("screenshots", heard);
		waitUntil(() -> heard.events.size() == 1);
		assertEquals("available screenshots", heard.events.get(0));
		sdk.display("screenshots", null);
		Batch.Ads.loadForPlacement("punchline", heard);
		waitUntil(() -> heard.events.size() == 2);
		assertEquals("NO_AD_AVAILABLE punchline", heard.events.get(1));
	}

	/** The app stops behind the ad screen, and the screen is then turned. */
	@Test
	public void anAdScreenTurnedWhileTheAppIsStoppedShowsItsAdAgain() throws Exception {
		sdk = new AdsTestSupport(true);
		waitUntil(() -> Batch.Ads.hasAdReadyForPlacement("rating"));
		ActivityController<AdActivity> screen = sdk.display("rating", null);
		// The SDK is stopped while the ad screen stays open. recreate then rebuilds the screen as
		// a rotation does, and it must still show its ad.
		Batch.onStop(sdk.activity);
		screen.recreate();
		assertEquals("Metronome", ((TextView) screen.get().findViewById(R.id.layout2apptitletext)).getText().toString());
	}

	/** The answer to an impression send that was in flight when the app left finds the store closed. */
	@Test
	public void anImpressionAnswerAfterShutdownIsDropped() throws Exception {
		sdk = new AdsTestSupport(true);
		// The impression list is built while the SDK is still running.
		List<Event> sent = Arrays.asList(new Event(sdk.activity, 0, "impression-1", new HashMap<>()));
		Batch.onStop(sdk.activity);
		Batch.onDestroy(sdk.activity);
		// Both answers arrive after onDestroy; the test passes if neither throws.
		AdModule.getInstance().onImpressionsSent(sent);
		AdModule.getInstance().onImpressionsFailed(sent);
	}

	@Test
	public void manualLoadingReportsAnUnknownPlacement() throws Exception {
		sdk = new AdsTestSupport(false);
		AdsTestSupport.Heard heard = new AdsTestSupport.Heard();
		// An unknown placement is reported through the listener as UNKNOWN_PLACEMENT, not thrown.
		Batch.Ads.loadForPlacement("nowhere", heard);
		waitUntil(() -> heard.events.size() == 1);
		assertEquals("UNKNOWN_PLACEMENT nowhere", heard.events.get(0));
	}

	@Test
	public void aManualRefreshTellsTheServerTheCandidateAdsItHolds() throws Exception {
		sdk = new AdsTestSupport(false);
		AdsTestSupport.Heard heard = new AdsTestSupport.Heard();
		Batch.Ads.loadForPlacement("nowhere", heard);
		waitUntil(() -> heard.events.size() == 1);
		// The latest BUNDLES request carries a state array, with each entry holding a placement
		// and a modules list.
		List<JSONObject> requests = sdk.server.received("BUNDLES");
		JSONArray state = requests.get(requests.size() - 1).getJSONArray("state");
		Map<String, JSONObject> ads = new HashMap<>();
		for (int i = 0; i < state.length(); i++) {
			ads.put(state.getJSONObject(i).getString("plt"), state.getJSONObject(i).getJSONArray("modules").getJSONObject(0));
		}
		// Rating's candidate ad must be sent with its viewable id and as unlocked.
		assertEquals("viewable-3", ads.get("rating").getString("viewableId"));
		assertFalse(ads.get("rating").getBoolean("locked"));
	}
}
