/*
 * Drives AndroidNativeBridge as Unity would, starting it from the manifest with UnityHost's launch
 * and fake device setup, then checking what it logs and what it sends to Unity. Device features
 * such as the billing store, Play services and the account are installed before start, because
 * launch happens then. Background work is flushed with settle before assertions, and screens
 * started for a result are answered with answerScreens or callOnActivityResult. Messages to Unity
 * are read from the log tag UnityPlayer, so every assertion on sent() depends on the exact order
 * of those log lines.
 */
package pl.obberel.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.obberel.androidnative.UnityHost.*;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Every job through AndroidNativeBridge, started from the manifest as Unity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidNativeBridgeTest
{
	/**
	 * One RSA pair for the whole class; the store signs purchases with its private half and KEY,
	 * the base64 X.509 form of its public half, is what the bridge verifies with.
	 */
	static final KeyPair PAIR = keyPair();
	static final String KEY = Base64.getEncoder().encodeToString(PAIR.getPublic().getEncoded());

	ActivityController<? extends Activity> controller;
	AndroidNativeBridge bridge;
	BillingStore store;

	/**
	 * Wraps the checked exception so the pair can be built in a static initializer.
	 */
	static KeyPair keyPair()
	{
		try
		{
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The product and achievement registries are static lists, so they are emptied to give each
	 * test a blank start.
	 */
	@Before
	public void clearRegistries()
	{
		ProductData.mList.clear();
		AchievementData.mList.clear();
	}

	void start() throws Exception
	{
		controller = launch();
		bridge = (AndroidNativeBridge) controller.get();
	}

	/** The messages sent to Unity so far, as "method: message". */
	static List<String> sent()
	{
		// Drops the first 12 characters of each UnityPlayer log line, which leaves "method:
		// message".
		return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg.substring(12))
				.collect(Collectors.toList());
	}

	static long logged(String message)
	{
		// Counts exact matches over all tags, so a message logged twice counts 2.
		return ShadowLog.getLogs().stream().filter(log -> log.msg.equals(message)).count();
	}

	@Test
	public void echoAndPaths() throws Exception
	{
		start();
		bridge.Test("hello");
		bridge.GetExternalPath();
		bridge.GetInternalPath();

		assertEquals(1, logged("Test: hello"));
		assertEquals(List.of("onMessage: hello",
				"onExternalPath: " + bridge.getExternalFilesDir(null).getAbsolutePath(),
				"onInternalPath: " + bridge.getFilesDir().getAbsolutePath()), sent());
	}

	@Test
	public void interstitialShowsOnlyWhenLoadedAndReloadsAfterClose() throws Exception
	{
		start();
		bridge.AdMobInterstitialInit("unit");
		bridge.AdMobInterstitialShow();
		settle();
		bridge.AdMobInterstitialInit("other");
		bridge.AdMobInterstitialShow();
		settle();

		assertEquals(1, logged("Interstitial not show because is not loaded"));
		assertEquals(1, logged("Interstitial init"));
		assertEquals(1, logged("Interstitial show"));
		// Requires one load message for each init but a single "Interstitial init" log and a
		// single show, the earlier show being refused as not loaded.
		assertEquals(List.of("onAdMob: InterstitialLoaded", "onAdMob: InterstitialLoaded"), sent());
	}

	void startBilling(String key) throws Exception
	{
		// The store has to be installed before launch so that the bridge's setup finds the billing
		// service.
		store = installBillingStore();
		start();
		bridge.RegisterProduct("remove_ads");
		bridge.RegisterProduct("coins_100");
		// The duplicate registration should only be logged, and details are listed once in order
		// of first registration.
		bridge.RegisterProduct("remove_ads");
		bridge.InAppBillingInit(key);
		// Setup and the inventory query finish on other threads, and settle waits for what they
		// post.
		settle();
	}

	@Test
	public void setupListsPurchasesAndCatalogueDetails() throws Exception
	{
		startBilling(KEY);

		assertEquals(1, logged("Product already registered: remove_ads"));
		assertEquals(List.of("onInAppBilling: Inited", "onProductsPurchased: ",
				"onProductsDetails: remove_ads|$1.99\ncoins_100|$0.99\n"), sent());
	}

	@Test
	public void withoutBillingServiceSetupFails() throws Exception
	{
		start();
		bridge.InAppBillingInit(KEY);
		settle();

		// Without a billing service the failed setup sends nothing to Unity.
		assertEquals(List.of(), sent());
	}

	@Test
	public void purchaseBeforeLoadSetsUpAgainAndUnpaidOrUnknownFail() throws Exception
	{
		store = installBillingStore();
		start();
		bridge.RegisterProduct("remove_ads");
		bridge.Purchase("remove_ads");
		settle();
		// A purchase before InAppBillingInit only brings setup about; no purchase screen starts on
		// that call.
		assertNull(shadowOf(bridge).getNextStartedActivityForResult());

		bridge.Purchase("remove_ads");
		answerScreens(bridge, store);
		bridge.Purchase("gems_unknown");
		settle();

		// The store was given no key here, and the paid-less purchase ends in error 1, while a
		// product that was never registered gives 4.
		assertEquals(List.of("onInAppBilling: Inited", "onProductsPurchased: ", "onProductsDetails: remove_ads|$1.99\n",
				"onProductPurchaseError: 1", "onProductPurchaseError: 4"), sent());
	}

	@Test
	public void paidPurchasesAreRefreshedAndConsumedInTurn() throws Exception
	{
		startBilling(KEY);
		// From here the store answers purchase screens with data signed by PAIR's private key,
		// which verifies against KEY.
		store.payWith(PAIR.getPrivate());
		bridge.Purchase("remove_ads");
		answerScreens(bridge, store);
		bridge.Purchase("coins_100");
		answerScreens(bridge, store);
		bridge.RefreshProducts();
		settle();
		bridge.Consume("coins_100");
		bridge.Consume("remove_ads");
		bridge.Consume("coins_100");
		settle();
		bridge.Consume("remove_ads");
		settle();

		assertEquals(List.of("onProductPurchased: remove_ads", "onProductPurchased: coins_100",
				"onProductsPurchased: remove_ads|coins_100|", "onProductConsumed: remove_ads",
				"onProductConsumed: coins_100"), sent().subList(3, 8));
		// sent().subList(3, 8) skips the three setup messages; only one consumed message per
		// product is expected despite the repeated Consume calls, and nothing is left to consume.
		assertFalse(ProductData.NeedConsume());
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsRefused() throws Exception
	{
		// The bridge gets the public key of a fresh pair, so signatures made with PAIR fail: the
		// purchase gives -1003 and the refresh lists nothing, since unverified owned purchases are
		// skipped.
		startBilling(Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded()));
		store.payWith(PAIR.getPrivate());
		bridge.Purchase("remove_ads");
		answerScreens(bridge, store);
		bridge.RefreshProducts();
		settle();

		assertEquals(List.of("onProductPurchaseError: -1003", "onProductsPurchased: "), sent().subList(3, 5));
	}

	@Test
	public void cancelledPurchaseSendsNothing() throws Exception
	{
		startBilling(KEY);
		bridge.Purchase("remove_ads");
		shadowOf(bridge).callOnActivityResult(shadowOf(bridge).getNextStartedActivityForResult().requestCode,
				Activity.RESULT_CANCELED, null);
		settle();

		assertEquals(3, sent().size());
	}

	void connect() throws Exception
	{
		// Play services and an account must exist before launch for the connection to sign in
		// without a screen.
		installPlayServices();
		addGoogleAccount();
		start();
		bridge.GooglePlayConnect();
		settle();
	}

	@Test
	public void connectionLoadsAchievementsOnceAndFollowsTheActivity() throws Exception
	{
		connect();
		bridge.GooglePlayDisconnect();
		bridge.GooglePlayConnect();
		settle();
		controller.pause().stop();
		// Stopping the activity should disconnect the client, and restarting it should connect and
		// report again.
		assertFalse(bridge.GetGooglePlay().mClient.isConnected());
		controller.restart().resume();
		settle();

		assertEquals(1, logged("Achievements loaded"));
		// Achievements are reported after each of the three connections but loaded only once, and
		// the list holds three entries, not one set per connection.
		assertEquals(3, AchievementData.mList.size());
		assertEquals(List.of("onGooglePlay: Connected", "onGooglePlay: AchievementsLoaded", "onGooglePlay: Connected",
				"onGooglePlay: AchievementsLoaded", "onGooglePlay: Connected", "onGooglePlay: AchievementsLoaded"), sent());
	}

	@Test
	public void withoutPlayServicesUnavailable() throws Exception
	{
		start();
		bridge.GooglePlayConnect();
		settle();

		assertEquals(List.of("onGooglePlay: Unavailable"), sent());
	}

	@Test
	public void signInScreenResultDisconnectsOrConnects() throws Exception
	{
		installPlayServices();
		start();
		bridge.GooglePlayConnect();
		settle();
		// With no account on the device, connecting starts the sign-in screen, expected with
		// request code 901.
		ShadowActivity.IntentForResult signIn = shadowOf(bridge).getNextStartedActivityForResult();
		shadowOf(bridge).callOnActivityResult(signIn.requestCode, Activity.RESULT_CANCELED, null);
		addGoogleAccount();
		// The same request answered OK after an account is added should connect; the earlier
		// cancel reports Disconnected.
		shadowOf(bridge).callOnActivityResult(signIn.requestCode, Activity.RESULT_OK, null);
		settle();

		assertEquals(901, signIn.requestCode);
		assertEquals(List.of("onGooglePlay: Disconnected", "onGooglePlay: Connected", "onGooglePlay: AchievementsLoaded"), sent());
	}

	@Test
	public void achievementIncrementsGoOneAtATimeAndMoveConfirmedSteps() throws Exception
	{
		connect();
		bridge.SetAchievement("achievement_collector", "4");
		bridge.SetAchievement("achievement_marathon", "2");
		bridge.SubmitAchievements();
		bridge.SubmitAchievements();
		bridge.SubmitAchievement("achievement_collector", "6");
		settle();
		bridge.SubmitAchievement("achievement_collector", "7");
		bridge.SubmitAchievement("achievement_first_win", "1");
		settle();
		bridge.SubmitAchievement("achievement_unknown", "1");

		// The bracketed number is the step sent, the submitted value less what is already
		// confirmed: 6 after a confirmed 4 sends 2, and 7 after 6 sends 1.
		assertEquals(List.of("Achievement incremented: achievement_collector (4/10)[4]",
				"Achievement incremented: achievement_collector (6/10)[2]",
				"Achievement incremented: achievement_marathon (2/5)[2]",
				"Achievement incremented: achievement_collector (7/10)[1]",
				"Achievement incremented: achievement_first_win (1/1)[1]",
				"Achievement not found: achievement_unknown"),
				ShadowLog.getLogsForTag("UnityNative").stream().map(log -> log.msg)
						.filter(msg -> msg.matches("Achievement (incremented|not found).*")).collect(Collectors.toList()));

		// An increment the server rejects is not sent again until the game submits again.
		AchievementData.Add("achievement_retired", 0, 5);
		bridge.SubmitAchievement("achievement_retired", "1");

		// Running three main-thread tasks one by one instead of settle limits how far the retry
		// logic can run, so a resend of the rejected increment would show as a second log line.
		for (int task = 0; task < 3; task++)
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
		}

		assertEquals(1, logged("Achievement not incremented: achievement_retired (0/5)"));
	}

	@Test
	public void revealAndScreensNeedAConnection() throws Exception
	{
		installPlayServices();
		addGoogleAccount();
		start();
		bridge.ShowAchievements();
		// Before the first settle no screen starts; after it the same call starts one.
		assertNull(shadowOf(bridge).getNextStartedActivityForResult());
		settle();
		bridge.RevealAchievement("achievement_marathon");
		bridge.ShowAchievements();
		bridge.ShowLeaderboard("leaderboard_high_score");
		bridge.ShowLeaderboards();
		settle();

		assertEquals(1, logged("Achievement revealed"));
		// Screens come out in call order: achievements and one leaderboard are expected with 1002,
		// and all leaderboards with 1001.
		assertEquals(List.of(1002, 1002, 1001), List.of(shadowOf(bridge).getNextStartedActivityForResult().requestCode,
				shadowOf(bridge).getNextStartedActivityForResult().requestCode,
				shadowOf(bridge).getNextStartedActivityForResult().requestCode));
	}

	@Test
	public void scoresKeepThePlayersBest() throws Exception
	{
		connect();
		bridge.SubmitScore("leaderboard_high_score", "1200");
		bridge.SubmitScore("leaderboard_high_score", "900");
		bridge.SubmitScore("leaderboard_unknown", "5");
		settle();
		bridge.LoadScore("leaderboard_high_score");
		settle();

		assertEquals(2, logged("Score submitted"));
		assertEquals(1, logged("Score not submitted"));
		// The lower 900 is still submitted, but the loaded score stays the best, 1200; the unknown
		// leaderboard is the one not submitted.
		assertEquals(1, logged("Score loaded: 1200"));
	}
}
