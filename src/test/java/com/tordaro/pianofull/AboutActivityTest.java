/*
 * Drives the About screen under Robolectric against a local SdkWebService, which the SDK's config
 * is pointed at before each test. Each test checks the toasts, the button visibility and
 * MainActivity.fullVersion after the server answers. Setup and teardown reset the SDK's config and
 * storage singletons and the static full-version flag, because all of them outlive a single test.
 * The redeem and waitForToast helpers carry a code through the promo dialog to the server and then
 * wait for the answer, which arrives asynchronously.
 */
package com.tordaro.pianofull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.batch.android.config.AppConfig;
import com.batch.android.config.ObjectStorageManager;
import com.batch.android.config.StorageManager;
import com.batch.android.config.Webservice;
import com.flurry.android.FlurryAgent;
import com.tordaro.stubs.SdkWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The About screen's promo code, restore and automatic offers, answered by the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class AboutActivityTest {

	private final SdkWebService server = new SdkWebService();
	private ActivityController<AboutActivity> controller;
	private AboutActivity about;

	@Before
	public void pointTheSdkAtTheStandIn() throws Exception {
		server.start();
		// The config and both storage singletons are cleared first, so the getInstance call below
		// builds a fresh config that takes this test's server URL rather than a config left over
		// from an earlier test.
		AppConfig.clearInstance();
		StorageManager.reset();
		ObjectStorageManager.reset();
		AppConfig.getInstance(RuntimeEnvironment.getApplication()).set(Webservice.BASE_URL_KEY, server.baseUrl(), false);
		MainActivity.fullVersion = false;
	}

	@After
	public void stop() {
		// The controller is null when a test never opened the screen; otherwise the screen is
		// taken through the rest of its lifecycle before the server stops.
		if (controller != null) controller.pause().stop().destroy();
		server.stop();
		AppConfig.clearInstance();
		MainActivity.fullVersion = false;
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(AboutActivity.class, intent).setup();
		about = controller.get();
	}

	/** Types the code in the promo code dialog and confirms it with OK, or with the keyboard's Done. */
	private void redeem(String code, boolean done) {
		about.findViewById(R.id.enter_promo_code_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = dialog.findViewById(R.id.rename_edit);
		text.setText(code);
		// Done is handled by the text field itself, so the looper is not idled. The OK path posts
		// its work to the main looper, which idle runs before the dialog check.
		if (done) {
			text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		} else {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Both paths must close the dialog, which lets the next redeem call find a new dialog as
		// the latest one.
		assertFalse(dialog.isShowing());
	}

	private void waitForToast(int message) {
		// Polls instead of asserting once, because the server's answer and the toast it causes
		// arrive asynchronously.
		TestSupport.waitUntil(() -> about.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	private int visibility(int id) {
		return about.findViewById(id).getVisibility();
	}

	@Test
	public void aRegisteredCodeUnlocksTheFullVersionForThisDevice() throws Exception {
		server.registerCode("PIANO-FULL", "ALL_PRO_FEATURES");
		MainActivity main = TestSupport.startMain();
		Instrument rhodes = new Instrument("rhodes");
		assertFalse(rhodes.isPurchased(main));
		shadowOf(main).clickMenuItem(R.string.menu_about);
		open(shadowOf(main).getNextStartedActivity());
		assertEquals("Piano, version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		assertEquals(View.VISIBLE, visibility(R.id.get_pro_version_button));

		// The spaces around the code are trimmed before sending, as the code the server records
		// below shows.
		redeem(" PIANO-FULL ", false);
		waitForToast(R.string.promo_code_succeed);
		assertEquals("PIANO-FULL", server.received("CODE").get(0).getString("code"));
		assertTrue(MainActivity.fullVersion);
		assertTrue(rhodes.isPurchased(about));
		assertEquals(View.GONE, visibility(R.id.get_pro_version_button));
		assertEquals(View.VISIBLE, visibility(R.id.enter_promo_code_button));

		// The promo flag is stored for this device, so the next start is the full version too.
		MainActivity.fullVersion = false;
		TestSupport.startMain();
		assertTrue(MainActivity.fullVersion);
	}

	@Test
	public void storeLinksToastWithoutAStoreAppAndFeedbackOpensAMail() {
		open(null);
		// With activity checking on, starting an intent that no installed activity resolves fails,
		// so the store button falls back to its error toast. With checking off, the next started
		// intent is only recorded and can be read back.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		about.findViewById(R.id.market_button).performClick();
		assertEquals(about.getString(R.string.error_could_not_go_to_market), ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		about.findViewById(R.id.get_pro_version_button).performClick();
		assertEquals("market://details?id=com.tordaro.pianofull", shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.send_feedback_button).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@pianoapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void unknownUsedExpiredAndUncheckedCodesShowTheirOwnMessages() throws Exception {
		// Each refusal reason registered here, and a code that is not registered at all, maps to
		// its own toast.
		server.registerRefusedCode("USED", "ALREADY_CONSUMED");
		server.registerRefusedCode("OLD", "OFFER_EXPIRED");
		open(null);
		redeem("NOPE", false);
		waitForToast(R.string.promo_code_is_invalid);
		redeem("USED", false);
		waitForToast(R.string.promo_code_is_already_used);
		redeem("OLD", false);
		waitForToast(R.string.promo_code_has_expired);
		// With the server stopped the request itself fails, which gives the general validation
		// error rather than the refusal that USED got before.
		server.stop();
		redeem("USED", false);
		waitForToast(R.string.error_validating_promo_code);
		assertFalse(MainActivity.fullVersion);
		assertEquals(View.VISIBLE, visibility(R.id.get_pro_version_button));
		// After a failure the loader is hidden again and the pro button stays, so the screen
		// returns to its free state.
		assertEquals(View.GONE, visibility(R.id.enter_promo_code_loader));
	}

	@Test
	public void aCodeWithConditionsIsSentAgainWithWhatTheDeviceHas() throws Exception {
		server.registerConditionalCode("PARTNER", "com.example.partner", "ALL_PRO_FEATURES");
		open(null);
		redeem("PARTNER", false);
		// The first attempt goes out while the partner package is missing, so its condition is
		// sent as false and the code is refused.
		waitForToast(R.string.promo_code_is_invalid);
		PackageInfo partner = new PackageInfo();
		partner.packageName = "com.example.partner";
		shadowOf(about.getPackageManager()).installPackage(partner);
		redeem("PARTNER", false);
		waitForToast(R.string.promo_code_succeed);
		assertTrue(MainActivity.fullVersion);
		// Both attempts reach the server as conditional requests, which shows that the second one
		// was sent again with the package present.
		assertEquals(2, server.received("CONDITIONAL_CODE").size());
		assertFalse(server.received("CONDITIONAL_CODE").get(0).getJSONArray("conds").getJSONObject(0).getBoolean("v"));
	}

	@Test
	public void restoreTellsWhenNothingIsFoundAndRestoresTheFullVersion() throws Exception {
		open(null);
		// With nothing registered the restore answer is empty, and the restore button stays so the
		// user can try again.
		about.findViewById(R.id.restore_button).performClick();
		waitForToast(R.string.restore_no_features);
		assertEquals(View.VISIBLE, visibility(R.id.restore_button));
		assertFalse(MainActivity.fullVersion);

		server.registerRestorable("ALL_PRO_FEATURES");
		about.findViewById(R.id.restore_button).performClick();
		waitForToast(R.string.promo_code_succeed);
		assertTrue(MainActivity.fullVersion);
		assertEquals(View.GONE, visibility(R.id.get_pro_version_button));
	}

	@Test
	public void anAutomaticOfferOfTheStartAnswerUnlocks() throws Exception {
		server.registerAutomaticOffer("ALL_PRO_FEATURES");
		open(null);
		// No tap is needed here: the offer comes back in the answer to the start request, and the
		// single INIT request shows it is asked for only once.
		waitForToast(R.string.promo_code_succeed);
		assertTrue(MainActivity.fullVersion);
		assertEquals(1, server.received("INIT").size());
	}

	@Test
	public void anOfferAnsweredWhileStoppedIsDeliveredAtTheNextStart() throws Exception {
		server.registerCode("LATE", "ALL_PRO_FEATURES");
		// The static counter is taken as a base, so the checks below compare against whatever
		// value it holds when this test starts.
		int sessions = FlurryAgent.openSessions;
		open(null);
		assertEquals(sessions + 1, FlurryAgent.openSessions);
		// Done redeems at once, so the answer finds the screen stopped whenever it comes.
		redeem("LATE", true);
		// Stopping ends the session opened on start, as the counter back at its base shows.
		controller.pause().stop();
		assertEquals(sessions, FlurryAgent.openSessions);
		// An answer that arrives while the screen is stopped is stored under pending_offers
		// instead of unlocking the full version at once.
		TestSupport.waitUntil(() -> ObjectStorageManager.getInstance(about).contains("pending_offers"));
		assertFalse(MainActivity.fullVersion);

		// Restarting and resuming delivers the stored offer and then removes the key.
		controller.restart().resume();
		waitForToast(R.string.promo_code_succeed);
		assertTrue(MainActivity.fullVersion);
		assertFalse(ObjectStorageManager.getInstance(about).contains("pending_offers"));
	}
}
