/*
 * Covers the config layer's stores and device checks. AppConfig layers in-memory values over
 * persisted ones, and persisted ones over built-in defaults. ObjectStorageManager keeps
 * serializable objects across a reset of its singleton, ConditionEvaluator tests APP and SCHEME
 * conditions against the installed packages, and HandlerFactory maps type codes to handler
 * classes. reset runs both before and after each test, so every test sees fresh singletons.
 */
package com.batch.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppConfig's lookup order on the stored preferences, the object store, device conditions, cryptor handlers. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void reset() {
		AppConfig.clearInstance();
		StorageManager.reset();
		ObjectStorageManager.reset();
	}

	@Test
	public void appConfigReadsMemoryThenStoredThenDefaultValues() {
		AppConfig config = AppConfig.getInstance(context);
		// "2" is the built-in default; a key with no default reads as null.
		assertEquals("2", config.get("ws.defaultRetry"));
		assertNull(config.get("no.such.key"));
		config.set("ws.defaultRetry", "5", true);
		// false sets the value in memory only, and it shadows the persisted 5 until the instance
		// is cleared.
		config.set("ws.defaultRetry", "7", false);
		assertEquals("7", config.get("ws.defaultRetry"));

		AppConfig.clearInstance();
		StorageManager.reset();
		config = AppConfig.getInstance(context);
		// After both singletons are cleared, only the persisted value remains.
		assertEquals("5", config.get("ws.defaultRetry"));
		config.remove("ws.defaultRetry");
		// remove drops the persisted value as well, so the default shows again.
		assertEquals("2", config.get("ws.defaultRetry"));
		config.set("ws.code.retry", "", true);
		// A stored empty value still yields the default passed to getWithDefault.
		assertEquals("2", config.getWithDefault("ws.code.retry", "2"));
	}

	@Test
	public void objectStorageKeepsSerializableValues() {
		ArrayList<String> value = new ArrayList<>(Arrays.asList("a", "b"));
		ObjectStorageManager.getInstance(context).put("list", value);
		// Resetting the manager makes the next read load from storage rather than from the
		// previous instance.
		ObjectStorageManager.reset();
		ObjectStorage storage = ObjectStorageManager.getInstance(context);
		assertEquals(value, storage.get("list"));
		storage.remove("list");
		assertFalse(storage.contains("list"));
		assertNull(storage.get("list"));
	}

	@Test
	public void conditionsAreEvaluatedOnTheDevice() {
		PackageInfo partner = new PackageInfo();
		partner.packageName = "com.example.partner";
		// An APP condition holds when its value is the name of an installed package.
		shadowOf(context.getPackageManager()).installPackage(partner);
		IntentFilter filter = new IntentFilter("android.intent.action.VIEW");
		filter.addCategory("android.intent.category.DEFAULT");
		filter.addDataScheme("partner");
		ComponentName viewer = new ComponentName("com.example.partner", "com.example.partner.Viewer");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
		// A SCHEME condition holds when some activity handles a VIEW intent with the DEFAULT
		// category for the URL's scheme; partner matches and other does not.
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);

		assertTrue(ConditionEvaluator.evaluate(new Condition("app", "com.example.partner", Condition.Type.APP), context));
		assertFalse(ConditionEvaluator.evaluate(new Condition("app", "com.example.other", Condition.Type.APP), context));
		assertTrue(ConditionEvaluator.evaluate(new Condition("scheme", "partner://open", Condition.Type.SCHEME), context));
		assertFalse(ConditionEvaluator.evaluate(new Condition("scheme", "other://open", Condition.Type.SCHEME), context));
	}

	@Test
	public void handlersAreMadeForAGivenKeyAndNoBuiltInKeyIsDecoded() {
		Handler handler = HandlerFactory.createHandler(1, "key");
		assertTrue(handler instanceof StandardHandler);
		// The key passed in is kept on the handler.
		assertEquals("key", handler.key);
		assertTrue(HandlerFactory.createHandler(2, "key") instanceof ExtendedHandler);
		assertTrue(HandlerFactory.createHandler("alternate", "key") instanceof AlternateHandler);
		int configured = Integer.parseInt(AppConfig.getInstance(context).get("ws.code.postcryptor.type"));
		// The type code configured for requests maps to no handler from this factory.
		assertNull(HandlerFactory.createHandler(configured, "key"));
		// The overload that takes only a HandlerType throws.
		assertThrows(UnsupportedOperationException.class, () -> HandlerFactory.createHandler(HandlerType.STANDARD));
	}
}
