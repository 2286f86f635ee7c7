package com.batch.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.batch.android.config.AppConfig;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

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
		AppConfig.clearInstance();
	}

	/** Caches a resource as a download does, downloaded the hours ago given. */
	private ResourceInfo cached(String id, int hoursAgo) throws Exception {
		ResourceInfo resource = new ResourceInfo(id, "http://127.0.0.1/" + id, "md5-" + id);
		new File(AdCacheManager.getResourcePath(context, id)).mkdirs();
		AdCacheManager.writeMd5(context, resource);
		try (FileWriter date = new FileWriter(new File(AdCacheManager.getResourcePath(context, id), "date"))) {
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
		ViewableImpression ad = new ViewableImpression("used", "viewable", 1, "ba_layout2", "https://store.example", new JSONObject());
		ad.setResource(used);
		List<ViewableImpression> ads = Arrays.asList(ad);

		AdCacheManager.clearUnusedResources(context, ads);
		assertEquals(Arrays.asList(true, true, false), Arrays.asList(isCached("used"), isCached("fresh"), isCached("expired")));
		assertTrue(AdCacheManager.isResourceUpToDate(context, used));
		assertFalse(AdCacheManager.isResourceUpToDate(context, new ResourceInfo("used", used.getUrl(), "another md5")));

		AppConfig.getInstance(context).set("ads.cache.maxresources", "1", false);
		AdCacheManager.clearUnusedResources(context, ads);
		assertEquals(Arrays.asList(true, false), Arrays.asList(isCached("used"), isCached("fresh")));
	}
}
