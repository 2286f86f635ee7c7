/*
 * Exercises OfferDispatcher's state gate: work runs only while READY, the state changes only from
 * an expected state, and results posted from background threads run later on the main thread.
 * Offers that can't be delivered, because no unlock listener is set or the dispatcher has stopped,
 * are kept by AdsManager and handed over at the next deliverPendingOffers. The dispatcher is a
 * singleton, so tearDown returns it to OFF with no activity.
 */
package com.batch.android.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.batch.android.Feature;
import com.batch.android.Offer;
import com.batch.android.ads.AdsManager;
import com.batch.android.config.ObjectStorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dispatcher's state gates, and the offers it keeps when they can't be delivered. */
@RunWith(RobolectricTestRunner.class)
public class OfferDispatcherTest {

	private final OfferDispatcher dispatcher = OfferDispatcher.getInstance();
	private final List<Object> ran = new ArrayList<>();

	@Before
	public void setUp() {
		// Kept offers go through object storage, so it is reset and each test starts with none.
		ObjectStorageManager.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		dispatcher.setContext(activity);
		dispatcher.setActivity(activity);
		// With no listener, offers handled in the second test have nowhere to go and must be kept.
		AdsManager.getInstance().setUnlockListener(null);
	}

	@After
	public void tearDown() {
		dispatcher.state = DispatchState.OFF;
		dispatcher.setActivity(null);
	}

	private static Offer offer(String feature) {
		return new Offer(Collections.singletonList(new Feature(feature)));
	}

	/** Calls runOrSave from a background thread, as the web-service answers do. */
	private void runOrSaveInBackground(Runnable r) throws InterruptedException {
		Thread thread = new Thread(() -> dispatcher.runOrSave(r));
		thread.start();
		thread.join();
	}

	@Test
	public void workRunsOnlyInItsStateAndResultsRunOnTheUiThread() throws Exception {
		dispatcher.state = DispatchState.NOT_READY;
		assertFalse(dispatcher.runIfReady(() -> ran.add("not ready")));
		// updateStateIf applies the change only when the current state equals the expected one;
		// the state is NOT_READY, so this call fails and the next one moves it to READY.
		assertFalse(dispatcher.updateStateIf(DispatchState.READY, state -> DispatchState.OFF));
		assertTrue(dispatcher.updateStateIf(DispatchState.NOT_READY, state -> DispatchState.READY));
		// runIfReady runs the work at once on the calling thread, so ran already holds one item.
		assertTrue(dispatcher.runIfReady(() -> ran.add("ready")));

		runOrSaveInBackground(() -> ran.add(Thread.currentThread()));
		// runOrSave posts to the main looper, so the background call has not run the work yet.
		assertEquals(1, ran.size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Looper.getMainLooper().getThread(), ran.get(1));

		// A plain result that arrives once stopped is dropped.
		dispatcher.state = DispatchState.OFF;
		// While OFF, runOrSave returns false and posts nothing, so the size is still 2 after
		// idling.
		assertFalse(dispatcher.runOrSave(() -> ran.add("stopped")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ran.size());
	}

	@Test
	public void undeliverableOffersAreKeptAndDeliveredAtTheNextStart() throws Exception {
		AdsManager ads = AdsManager.getInstance();
		dispatcher.state = DispatchState.READY;
		ads.handleOffer(offer("NO_LISTENER"));
		// Posted while READY, this offer runnable is still queued when the state turns OFF.
		runOrSaveInBackground(new OfferRunnable() {
			@Override
			public void run() {
				ran.add("stopped before it ran");
			}

			@Override
			public Offer getOffer() {
				return offer("STOPPED_BEFORE_RUN");
			}
		});
		dispatcher.state = DispatchState.OFF;
		// Running the queue now finds the dispatcher OFF, so the runnable's offer is kept instead
		// of run.
		shadowOf(Looper.getMainLooper()).idle();
		ads.handleOffer(offer("STOPPED"));
		assertTrue(ran.isEmpty());

		dispatcher.state = DispatchState.READY;
		List<Offer> delivered = new ArrayList<>();
		ads.setUnlockListener(delivered::add);
		// Called twice, and the second call delivers nothing, so delivery empties the kept list;
		// the order is the order in which the offers were kept.
		ads.deliverPendingOffers();
		ads.deliverPendingOffers();
		assertEquals("[Offer[NO_LISTENER], Offer[STOPPED_BEFORE_RUN], Offer[STOPPED]]", delivered.toString());
	}
}
