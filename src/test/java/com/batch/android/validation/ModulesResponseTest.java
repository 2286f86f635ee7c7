/*
 * Parses ads module responses built by module and parse, in which every placement is home and each
 * listed module carries a lifetime rule of 2. Checks that modules of unknown type are skipped,
 * shared resources count once and placement rules become display limits. It also checks that a
 * module missing a required field ends parsing of the modules after it and leaves no placements.
 */
package com.batch.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.batch.android.cache.ViewableImpression;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModulesResponseTest {

	private static JSONObject module(String id, String type) throws JSONException {
		return new JSONObject().put("type", type).put("id", id).put("viewableId", "v-" + id).put("campaignId", 7)
				.put("template", "ba_layout2").put("clickUrl", "https://store.example").put("content", new JSONObject())
				.put("resource", new JSONObject().put("url", "http://127.0.0.1/" + id).put("md5", "md5-" + id));
	}

	private static ModulesResponse parse(JSONArray modules, String... placementIds) throws JSONException {
		JSONArray ids = new JSONArray();
		for (String id : placementIds) ids.put(new JSONObject().put("id", id).put("rules", new JSONObject().put("lifetime", 2)));
		JSONArray placements = new JSONArray().put(new JSONObject().put("placement", "home").put("modules", ids));
		return new ModulesResponse(RuntimeEnvironment.getApplication(), new JSONObject().put("modules", modules).put("placements", placements));
	}

	@Test
	public void unknownTypesAreSkippedAndAMissingRequiredFieldEndsTheModules() throws JSONException {
		// The BANNER module is skipped; both a modules count, but they share one url and md5, so
		// there is one resource.
		ModulesResponse response = parse(new JSONArray().put(module("a", "VIEWABLE")).put(module("b", "BANNER")).put(module("a", "VIEWABLE")), "a", "b");
		assertEquals(2, response.getModules().size());
		assertEquals(1, response.getResources().size());
		List<ViewableImpression> home = response.getPlacements().get("home");
		// Only a is placed, since the placement's b names the skipped module.
		assertEquals(1, home.size());
		assertEquals("a", home.get(0).getId());
		// The display limit comes from the placement rule's lifetime of 2.
		assertEquals(2, home.get(0).getConfig("home").getDisplayLimit());

		JSONObject noClickUrl = module("c", "VIEWABLE");
		noClickUrl.remove("clickUrl");
		response = parse(new JSONArray().put(module("a", "VIEWABLE")).put(noClickUrl).put(module("d", "VIEWABLE")), "a");
		// Parsing stops at c, which lacks clickUrl, so d is never read and only a remains.
		assertEquals(1, response.getModules().size());
		// After that failed parse no placement is built, not even for a.
		assertTrue(response.getPlacements().isEmpty());
	}
}
