/*
 * Checks AdCacheManager's resource folders: which cached resources clearUnusedResources keeps by
 * age, use and count, how the stored md5 decides whether a resource is up to date, and where an
 * ad's images are read from. cached builds a folder as a download leaves it, with its md5 and a
 * date file, so each test sets the age it needs directly. The last test checks that AdViewRenderer
 * attaches a delayed click listener from the main thread.
 */
package com.batch.android.cache;

import static com.batch.android.ads.AdsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.batch.android.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void resetConfig() {
		// AppConfig is a singleton, so the maxresources limit set in one test is cleared before
		// the next one runs.
		AppConfig.clearInstance();
	}

	/** Caches a resource as a download does, downloaded the hours ago given. */
	private ResourceInfo cached(String id, int hoursAgo) throws Exception {
		ResourceInfo resource = new ResourceInfo(id, "http://127.0.0.1/" + id, "md5-" + id);
		new File(AdCacheManager.getResourcePath(context, id)).mkdirs();
		AdCacheManager.writeMd5(context, resource);
		try (FileWriter date = new FileWriter(new File(AdCacheManager.getResourcePath(context, id), "date"))) {
			// The date is in epoch milliseconds; for 25 hours the value written is 90,000,000 ms
			// before now, and the long literal keeps the product in long arithmetic.
			date.write(String.valueOf(System.currentTimeMillis() - hoursAgo * 3600000L));
		}
		return resource;
	}

	private boolean isCached(String id) {
		return new File(AdCacheManager.getResourcePath(context, id)).exists();
	}

	@Test
	public void unusedResourcesGoWhenExpiredOrWhenTheCacheIsOverItsSize() throws Exception {
		ResourceInfo used = cached("used", 48);
		cached("fresh", 1);
		cached("expired", 25);
		// Only "used" is referenced by an ad; the other two are candidates for removal.
		ViewableImpression ad = new ViewableImpression("used", "viewable", 1, "ba_layout2", "https://store.example", new JSONObject());
		ad.setResource(used);
		List<ViewableImpression> ads = Arrays.asList(ad);

		AdCacheManager.clearUnusedResources(context, ads);
		// used stays although it is 48 hours old, because an ad needs it; fresh stays at 1 hour;
		// expired goes at 25 hours.
		assertEquals(Arrays.asList(true, true, false), Arrays.asList(isCached("used"), isCached("fresh"), isCached("expired")));
		assertTrue(AdCacheManager.isResourceUpToDate(context, used));
		// Up to date means the stored md5 equals the resource's; the same id with another md5
		// counts as stale.
		assertFalse(AdCacheManager.isResourceUpToDate(context, new ResourceInfo("used", used.getUrl(), "another md5")));

		AppConfig.getInstance(context).set("ads.cache.maxresources", "1", false);
		// With a limit of one resource, the unused fresh one is removed to make room, while the
		// used one stays.
		AdCacheManager.clearUnusedResources(context, ads);
		assertEquals(Arrays.asList(true, false), Arrays.asList(isCached("used"), isCached("fresh")));
	}

	@Test
	public void anAdsImagesAreReadFromItsResourcesFolder() throws Exception {
		cached("resource-1", 0);
		try (FileOutputStream png = new FileOutputStream(new File(AdCacheManager.getResourcePath(context, "resource-1"), "icon.png"))) {
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		ViewableImpression ad = new ViewableImpression("ad-1", "viewable", 1, "ba_layout2", "https://store.example", new JSONObject());
		// The ad's id differs from the resource id and the image is still found, so loadImage
		// looks in the folder of the ad's resource.
		ad.setResource(new ResourceInfo("resource-1", "http://127.0.0.1/resource-1", "md5-resource-1"));
		assertNotNull(AdCacheManager.loadImage(context, "icon.png", ad));
	}

	@Test
	public void aDelayedTapListenerIsAttachedOnTheUiThread() throws Exception {
		List<Thread> threads = new CopyOnWriteArrayList<>();
		View view = new View(context) {
			@Override
			public void setOnClickListener(OnClickListener listener) {
				threads.add(Thread.currentThread());
				super.setOnClickListener(listener);
			}
		};
		// The tapDelay in the ad content is what makes the listener delayed.
		ViewableImpression ad = new ViewableImpression("ad-1", "viewable", 1, "ba_layout2", "https://store.example", new JSONObject().put("tapDelay", 1));
		AdViewRenderer.setDelayedClickListener(view, v -> { }, ad);
		waitUntil(() -> !threads.isEmpty());
		// The first setOnClickListener call happens on the main looper's thread, whichever thread
		// scheduled it.
		assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
	}
}
