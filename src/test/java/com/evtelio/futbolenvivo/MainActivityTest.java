/*
 * Robolectric tests drive MainActivity through launcher and deep-link starts, offline dialogs,
 * page loads, link taps, back presses, recreation and stop, checking views, started intents and
 * log lines. MainActivity keeps its WebView and several flags in static fields that outlive each
 * activity, so every test first clears them by reflection and later reads the WebView back the
 * same way. The shadow WebView loads nothing, so helpers fire its WebViewClient and
 * WebChromeClient callbacks by hand. Ad, indexing and API-client calls are checked through the
 * lines they log under the tags AppIndex, InterstitialAd and GoogleApiClient.
 */
package com.evtelio.futbolenvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Expected home address: the launcher start logs it in its indexing line, and rejected deep
	 * links fall back to loading it.
	 */
	private static final String HOME = "http://futbolenvivo.example/";
	/**
	 * A page on the www host of the same domain, which the tests expect to be accepted both as a
	 * deep link and as a tapped link.
	 */
	private static final String PAGE = "http://www.futbolenvivo.example/partido-en-vivo";

	/**
	 * The tests rely on static state surviving from one activity to the next, so clearing it here
	 * makes each test start as a first launch.
	 */
	@Before
	public void resetStaticState() {
		setStatic("webView", null);
		setStatic("pageLoaded", false);
		setStatic("intestitialIterations", 0);
		setStatic("appIndexActionStarted", false);
	}

	@Test
	public void launchOnlineShowsSplashLoadingHomeAndStartsIndexing() {
		// Robolectric's connectivity service reports a connected network by default, so this
		// launch takes the online path.
		Activity activity = launch(launcher()).get();
		WebView webView = webView();
		assertEquals(activity.getString(R.string.url), shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// No placeholder yet means the splash layout is still the content view until the first
		// page finishes.
		assertNull(activity.findViewById(R.id.webViewPlaceholder));
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
		// Each indexing line is the action type, title, web URL and app URI, joined by spaces.
		assertEquals(List.of("start ViewAction futbolenvivo.example " + HOME
				+ " android-app://com.evtelio.futbolenvivo/http/futbolenvivo.example/"), logs("AppIndex"));
	}

	@Test
	public void firstPageFinishedSwapsSplashForWebViewOnce() {
		Activity activity = launch(launcher()).get();
		WebView webView = webView();
		finishPage(webView);
		FrameLayout placeholder = activity.findViewById(R.id.webViewPlaceholder);
		assertSame(webView, placeholder.getChildAt(0));
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar2).getVisibility());
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// A second finished page must not swap the content again, so the root child stays the same
		// view.
		finishPage(webView);
		assertSame(content, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Returning false lets the WebView load an in-domain URL itself.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE));
		assertEquals(List.of("show " + activity.getString(R.string.id_intersticial)), logs("InterstitialAd"));
	}

	@Test
	public void bannerStaysHiddenUntilItsAdLoads() {
		Activity activity = launch(launcher()).get();
		finishPage(webView());
		View adView = activity.findViewById(R.id.adView);
		assertEquals(View.GONE, adView.getVisibility());
		// The banner's loaded callback is posted to the main looper, so the view turns visible
		// only once that looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, adView.getVisibility());
	}

	@Test
	public void offlineLaunchAsksToRetryOrCancel() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		// A missing active network and a disconnected one must both count as offline.
		for (NetworkInfo network : new NetworkInfo[] {null, disconnected}) {
			shadowOf(manager).setActiveNetworkInfo(network);
			ActivityController<MainActivity> controller = launch(launcher());
			Activity activity = controller.get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.no_connection_title), shadowOf(dialog).getTitle());
			assertEquals(activity.getString(R.string.no_connection_message), shadowOf(dialog).getMessage());
			assertNull(webView());
			// The positive button restarts MainActivity and finishes the current instance.
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			Intent retry = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), retry.getComponent().getClassName());
			assertTrue(activity.isFinishing());
			// No indexing was started offline, so stopping must log no end line either.
			controller.pause().stop();
			assertEquals(List.of(), logs("AppIndex"));
		}
		ActivityController<MainActivity> controller = launch(launcher());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(controller.get().isFinishing());
		controller = launch(launcher());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// Cancelling reaches its listener through a main-looper message, so the looper is idled
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void deepLinkLoadsOnlyUrlsOfTheDomainAndShowsNoInterstitial() {
		launch(view(PAGE));
		WebView webView = webView();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		assertEquals(List.of("start ViewAction partido en vivo " + PAGE
				+ " android-app://com.evtelio.futbolenvivo/http/www.futbolenvivo.example/partido-en-vivo"),
				logs("AppIndex"));
		finishPage(webView);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, HOME);
		assertEquals(List.of(), logs("InterstitialAd"));
		// Pairs of deep link and expected loaded URL: the same host over https is kept, while a
		// lookalike host, another scheme or the domain placed only in the path falls back to HOME.
		String[][] cases = {
				{"https://futbolenvivo.example/a", "https://futbolenvivo.example/a"},
				{"http://evil-futbolenvivo.example/a", HOME},
				{"ftp://futbolenvivo.example/a", HOME},
				{"http://other.example/futbolenvivo.example", HOME}};
		for (String[] link : cases) {
			// Clearing the static WebView makes each launch build a fresh one instead of
			// reattaching the last.
			setStatic("webView", null);
			launch(view(link[0]));
			// The deep link is passed as the assertion message so a failing case names itself.
			assertEquals(link[0], link[1], shadowOf(webView()).getLastLoadedUrl());
		}
	}

	@Test
	public void deepLinkWithPageShownReattachesSameUrlAndRebuildsAnother() {
		launch(launcher());
		WebView shown = webView();
		finishPage(shown);
		// A deep link to the URL already shown reattaches the existing WebView at once; a
		// different URL builds a new one and shows the splash until it finishes.
		Activity same = launch(view(HOME)).get();
		assertSame(shown, ((FrameLayout) same.findViewById(R.id.webViewPlaceholder)).getChildAt(0));
		Activity other = launch(view(PAGE)).get();
		assertNull(other.findViewById(R.id.webViewPlaceholder));
		assertNotSame(shown, webView());
		assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
		finishPage(webView());
		assertSame(webView(), ((FrameLayout) other.findViewById(R.id.webViewPlaceholder)).getChildAt(0));
	}

	@Test
	public void linkTapsStayInDomainAndShowInterstitialOnOddTaps() {
		Activity activity = launch(launcher()).get();
		WebView webView = webView();
		finishPage(webView);
		for (int tap = 1; tap <= 3; tap++) {
			assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + tap));
		}
		// Two show lines are expected in all, counting the first finished page and the three taps.
		assertEquals(2, logs("InterstitialAd").size());
		List<String> indexing = logs("AppIndex");
		// Seven lines: one start at launch, then an end and a start for each of the three taps, so
		// index 1 ends the home action and index 6 starts the third page.
		assertEquals(7, indexing.size());
		assertTrue(indexing.get(1).startsWith("end ViewAction futbolenvivo.example " + HOME));
		assertTrue(indexing.get(6).startsWith("start ViewAction partido en vivo3 " + PAGE + "3"));

		String outside = "https://news.example/story";
		// An out-of-domain link is handed to an ACTION_VIEW intent and the WebView is told not to
		// load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, outside));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(outside), started.getData());
		// With activity checking on, starting an intent that nothing resolves throws, yet the
		// market link is still expected to return true.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://x"));
	}

	@Test
	public void inPageProgressShowsWhileLoadingAndHidesASecondAfterDone() {
		Activity activity = launch(launcher()).get();
		WebView webView = webView();
		finishPage(webView);
		ProgressBar progressBar2 = activity.findViewById(R.id.progressBar2);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		assertEquals(View.VISIBLE, progressBar2.getVisibility());
		assertEquals(50, progressBar2.getProgress());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		// Still visible after 999 ms and gone after one more, so the hide is delayed by exactly
		// one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(View.VISIBLE, progressBar2.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(View.GONE, progressBar2.getVisibility());
	}

	@Test
	public void backFinishesBeforeFirstPageThenGoesBackOrAsksToExit() {
		Activity loading = launch(launcher()).get();
		// Before any page has finished, back finishes the activity instead of asking.
		loading.onBackPressed();
		assertTrue(loading.isFinishing());

		resetStaticState();
		Activity activity = launch(launcher()).get();
		WebView webView = webView();
		finishPage(webView);
		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		// When the WebView can go back, back steps its history rather than showing the exit
		// dialog.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).setCanGoBack(false);
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_title), shadowOf(exit).getTitle());
		click(exit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreationHandsTheWebViewToTheNewActivity() {
		ActivityController<MainActivity> controller = launch(launcher());
		WebView webView = webView();
		// Recreating before the page finishes checks that the pending page is attached to the new
		// activity's placeholder.
		controller.recreate();
		finishPage(webView);
		assertSame(webView, ((FrameLayout) controller.get().findViewById(R.id.webViewPlaceholder)).getChildAt(0));
		controller.recreate();
		assertSame(webView, ((FrameLayout) controller.get().findViewById(R.id.webViewPlaceholder)).getChildAt(0));
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.progressBar2).getVisibility());
		// Recreation must reuse the running indexing action, so only one start line appears.
		assertEquals(1, logs("AppIndex").stream().filter(line -> line.startsWith("start")).count());
	}

	@Test
	public void stopEndsIndexingOnceAndDisconnects() {
		ActivityController<MainActivity> controller = launch(launcher());
		controller.pause().stop();
		assertEquals(1, logs("AppIndex").stream().filter(line -> line.startsWith("end")).count());
		// The client connects during start and disconnects on stop.
		assertEquals(List.of("connect", "disconnect"), logs("GoogleApiClient"));
	}

	private static ActivityController<MainActivity> launch(Intent intent) {
		// setup takes the activity through create, start, post-create, resume and visible.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
	}

	private static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs any work the button handler posted before the caller checks state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void finishPage(WebView webView) {
		// The last loaded URL is reported as the finished one, just as a real load would.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
	}

	private static WebView webView() {
		// Reads MainActivity's private static field by name, so renaming that field breaks these
		// tests.
		return ReflectionHelpers.getStaticField(MainActivity.class, "webView");
	}

	private static void setStatic(String name, Object value) {
		ReflectionHelpers.setStaticField(MainActivity.class, name, value);
	}

	private static List<String> logs(String tag) {
		// Only message text is kept, in log order, so tests compare plain strings.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}
}
