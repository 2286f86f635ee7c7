/*
 * Checks the store behind ad impressions. A full display sends an impression event to the local
 * service and then empties the store. Stored events move between NEW, SENDING and OLD as they are
 * handed out, marked and reset, and display limits are counted per ad. The first test runs a whole
 * SDK through AdsTestSupport; the others use a bare ImpressionDatabase on the application context
 * and close it at the end.
 */
package com.batch.android.cache;

import static com.batch.android.ads.AdsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.batch.android.Batch;
import com.batch.android.ads.AdsTestSupport;
import com.batch.android.event.Event;
import com.batch.android.event.EventType;
import com.batch.android.module.ConditionMatcher;
import com.batch.android.module.ModuleConfig;
import com.batch.android.module.ModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImpressionDatabaseTest {

	@Test
	public void aDisplayedAdsImpressionReachesTheServiceAndLeavesTheStore() throws Exception {
		AdsTestSupport sdk = new AdsTestSupport(true);
		try {
			// The ad becomes ready only after the SDK has fetched it in the background, so the
			// test waits for it.
			waitUntil(() -> Batch.Ads.hasAdReadyForPlacement("screenshots"));
			sdk.display("screenshots", null);
			waitUntil(() -> !sdk.server.received("EVENTS").isEmpty());
			// The event sits first in the evts.new array of the request body.
			JSONObject event = sdk.server.received("EVENTS").get(0).getJSONObject("evts").getJSONArray("new").getJSONObject(0);
			assertEquals("impression-ad-1", event.getString("name"));
			JSONObject params = event.getJSONObject("params");
			assertEquals("viewable-1", params.getString("viewableId"));
			assertEquals("screenshots", params.getString("placementId"));
			ImpressionDatabase store = new ImpressionDatabase(sdk.activity);
			// Deletion follows the service's answer, so the store is polled until it is empty.
			waitUntil(() -> store.getAllImpressions().isEmpty());
			store.close();
		} finally {
			// Runs in finally so the server shuts down even when an assertion fails.
			sdk.stop();
		}
	}

	@Test
	public void impressionsGoSendingAndBackByTheirState() {
		Context context = RuntimeEnvironment.getApplication();
		ImpressionDatabase store = new ImpressionDatabase(context);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			Event event = new Event(context, i, "impression-" + i, null);
			// addImpression reports success, and each Event has its id from creation; the ids are
			// kept for the checks below.
			assertTrue(store.addImpression(event));
			ids.add(event.getId());
		}
		// the newest first, and each only once until its state goes back
		assertEquals(ids(ids.get(2), ids.get(1)), idsOf(store.getImpressionsToSend(2)));
		// The second call returns only the one left over, and the third returns none, since all
		// three are now SENDING.
		assertEquals(ids(ids.get(0)), idsOf(store.getImpressionsToSend(5)));
		assertEquals(0, store.getImpressionsToSend(5).size());
		// All three have been handed out, so even the first stored event is SENDING.
		assertEquals(EventType.SENDING, store.getAllImpressions().get(0).getType());

		// The assertions require markSending to put the event back to NEW and markSent to set OLD,
		// and both events are handed out again below, newest first.
		assertTrue(store.markSending(new String[] {ids.get(2)}));
		assertTrue(store.markSent(new String[] {ids.get(1)}));
		assertEquals(EventType.NEW, stateOf(store, ids.get(2)));
		assertEquals(EventType.OLD, stateOf(store, ids.get(1)));
		assertEquals(ids(ids.get(2), ids.get(1)), idsOf(store.getImpressionsToSend(5)));

		// resetSendingImpressions returns every SENDING event to a state that is handed out, so
		// all three come back.
		assertTrue(store.resetSendingImpressions());
		assertEquals(3, store.getImpressionsToSend(5).size());
		// deleteImpressions returns the number of rows removed.
		assertEquals(2, store.deleteImpressions(new String[] {ids.get(0), ids.get(1)}));
		assertEquals(ids(ids.get(2)), idsOf(store.getAllImpressions()));
		store.close();
	}

	/** Two ads of one campaign, each with a lifetime limit of one display. */
	@Test
	public void eachAdCountsItsOwnDisplaysThoughTheyShareACampaign() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ImpressionDatabase store = new ImpressionDatabase(context);
		ViewableImpression shown = new ViewableImpression("ad-a", "viewable-a", 101, "ba_layout2", "https://store.example", new JSONObject());
		ViewableImpression other = new ViewableImpression("ad-b", "viewable-b", 101, "ba_layout2", "https://store.example", new JSONObject());
		// Both ads get the same rule; per the comment above, its first argument is the lifetime
		// limit of one display.
		shown.setPlacementRules("rating", new ModuleConfig(1, 0, null, null));
		other.setPlacementRules("rating", new ModuleConfig(1, 0, null, null));
		// Records one display of the shown ad only.
		ConditionMatcher.getInstance().refreshModule(store, shown, ModuleType.ADS);
		assertFalse(ConditionMatcher.getInstance().isModuleDisplayable(context, store, shown, "rating"));
		// The other ad can still be displayed although it has the same campaign id, 101, so
		// displays are counted per ad.
		assertTrue(ConditionMatcher.getInstance().isModuleDisplayable(context, store, other, "rating"));
		store.close();
	}

	private static List<String> ids(String... ids) {
		return Arrays.asList(ids);
	}

	private static List<String> idsOf(List<Event> events) {
		List<String> ids = new ArrayList<>();
		for (Event event : events) ids.add(event.getId());
		return ids;
	}

	private static EventType stateOf(ImpressionDatabase store, String id) {
		for (Event event : store.getAllImpressions()) if (event.getId().equals(id)) return event.getType();
		return null;
	}
}
