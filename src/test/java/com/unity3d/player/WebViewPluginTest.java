/*
 * Checks the plug-in against Robolectric's shadows. Each test starts a fresh player activity,
 * opens a view through init, drives it, and asserts on what the shadow recorded and on the events
 * the shared callback logged. The callback turns each event into a short string in events and
 * notes the delivering thread in threads, so tests check both order and thread. Page activity is
 * simulated by calling the WebViewClient and WebChromeClient the plug-in registered. clear resets
 * both static fields after each test so no view or activity carries into the next one.
 */
package com.unity3d.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
	private static final String URL = "https://example.com/";

	/**
	 * Each entry is "kind value", for example onProgressChange(50) adds "progress 50" and
	 * onError(-2, "x") adds "error -2 x".
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * A set, so events all delivered on one thread leave exactly one element.
	 */
	private final Set<Thread> threads = new HashSet<>();
	private final WebViewCallback callback = new WebViewCallback() {
		public void onTitleChange(String title) { heard("title " + title); }
		public void onPageStarted(String url) { heard("started " + url); }
		public void onUrlLoading(String url) { heard("loading " + url); }
		public void onProgressChange(int progress) { heard("progress " + progress); }
		public void onPageFinished(String url) { heard("finished " + url); }
		public void onError(int errorCode, String errorMessage) { heard("error " + errorCode + " " + errorMessage); }

		private void heard(String event) {
			events.add(event);
			threads.add(Thread.currentThread());
		}
	};
	private UnityPlayerActivity activity;

	@Before
	public void startPlayer() {
		// setup() runs onCreate, which creates mUnityPlayer and, through the player's constructor,
		// sets UnityPlayer.currentActivity.
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	@After
	public void clear() {
		// Both fields are static, so without this reset they would outlive the test instance.
		WebViewPlugin.sWebView = null;
		UnityPlayer.currentActivity = null;
	}

	/**
	 * Margins 1,2,3,4 are distinct so the layout test can tell left, top, right and bottom apart.
	 */
	private WebView init(String url) {
		WebViewPlugin.initWebView(url, 1, 2, 3, 4, callback);
		return WebViewPlugin.sWebView;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initWebViewPutsAWebViewIntoThePlayer() {
		WebView view = init(URL);
		ShadowWebView web = shadowOf(view);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

		assertSame(activity.mUnityPlayer, view.getParent());
		assertEquals(Arrays.asList(1, 2, 3, 4),
				Arrays.asList(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin));
		assertEquals(Color.TRANSPARENT, web.getBackgroundColor());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertNotNull(web.getJavascriptInterface("Unity"));
		assertEquals(URL, web.getLastLoadedUrl());
	}

	@Test
	public void pageEventsReachTheCallbackOnTheCallersThreadInOrder() throws Exception {
		// Like Unity's main thread, the caller has a Looper of its own.
		HandlerThread caller = new HandlerThread("caller");
		caller.start();
		Handler callerHandler = new Handler(caller.getLooper());
		// init runs on the caller thread, and the test expects every event back on that same
		// thread.
		runOn(callerHandler, () -> init(URL));
		// Lets any work that init queued on the main looper finish before the view is read.
		idle();
		WebView view = WebViewPlugin.sWebView;
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, URL, null);
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 50);
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Title");
		// The SSL and HTTP errors below are expected as "error -1 " and "error -2 ", with empty
		// messages, and null arguments are accepted.
		client.onReceivedError(view, -2, "host lookup", URL);
		client.onReceivedSslError(view, new SslErrorHandler(), null);
		client.onReceivedHttpError(view, null, null);
		client.onPageFinished(view, URL);
		// The caller's looper runs tasks in order, so once this empty task is done every event
		// posted before it has been delivered.
		runOn(callerHandler, () -> {});
		caller.quit();

		assertEquals(Arrays.asList("started " + URL, "progress 50", "title Title", "error -2 host lookup",
				"error -1 ", "error -2 ", "finished " + URL), events);
		assertEquals(Collections.singleton(caller), threads);
	}

	/**
	 * FutureTask.get blocks until the handler's thread has run the task and rethrows any failure
	 * wrapped in an ExecutionException.
	 */
	private static void runOn(Handler handler, Runnable runnable) throws Exception {
		FutureTask<Void> task = new FutureTask<>(runnable, null);
		handler.post(task);
		task.get();
	}

	@Test
	public void loadUrlEvaluateJavascriptAndReloadActOnTheView() {
		ShadowWebView web = shadowOf(init(URL));
		WebViewPlugin.loadUrl(URL + "next");
		WebViewPlugin.evaluateJavascript("1 + 1");
		WebViewPlugin.reload();

		assertEquals(URL + "next", web.getLastLoadedUrl());
		assertEquals("1 + 1", web.getLastEvaluatedJavascript());
		assertEquals(1, web.getReloadInvocations());
	}

	@Test
	public void destroyWebViewTakesTheViewOutAndDestroysIt() {
		WebView view = init(URL);
		WebViewPlugin.destroyWebView();
		// A second destroy with no view left must pass without throwing.
		WebViewPlugin.destroyWebView();

		assertNull(view.getParent());
		assertTrue(shadowOf(view).wasDestroyCalled());
		assertNull(WebViewPlugin.sWebView);
	}

	@Test
	public void getUserAgentGivesTheWebViewsFromAnyThread() throws Exception {
		// Queried from a plain thread with no looper of its own.
		FutureTask<String> query = new FutureTask<>(WebViewPlugin::getUserAgent);
		new Thread(query).start();
		// Idling the main looper in a loop lets the query finish even if it waits on work done on
		// the main thread.
		while (!query.isDone()) {
			idle();
		}

		// Compared against the agent string of a fresh WebView made on the same activity.
		assertEquals(new WebView(activity).getSettings().getUserAgentString(), query.get());
		assertFalse(query.get().isEmpty());
		UnityPlayer.currentActivity = null;
		// With no current activity the answer is an empty string rather than null.
		assertEquals("", WebViewPlugin.getUserAgent());
	}

	@Test
	public void noViewWithoutALiveActivityThatHoldsAPlayer() {
		UnityPlayer.currentActivity = null;
		// No activity at all, then an activity with no player, then a finished player activity:
		// each leaves no view.
		assertNull(init(URL));

		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		assertNull(init(URL));

		UnityPlayer.currentActivity = activity;
		activity.finish();
		assertNull(init(URL));
	}

	@Test
	public void aNullOrEmptyUrlLoadsNothing() {
		// Both an empty and a null URL still create a view, but neither is loaded.
		assertNull(shadowOf(init("")).getLastLoadedUrl());
		assertNull(shadowOf(init(null)).getLastLoadedUrl());
	}

	@Test
	public void aSecondInitReplacesAndDestroysTheFirstView() {
		WebView first = init(URL);
		WebView second = init(URL);

		assertNull(first.getParent());
		assertTrue(shadowOf(first).wasDestroyCalled());
		// The first view is gone, so the player holds only the second.
		assertEquals(1, activity.mUnityPlayer.getChildCount());
		assertSame(second, activity.mUnityPlayer.getChildAt(0));
	}

	@Test
	public void everyNavigationLoadsInTheViewAndIsReported() {
		WebView view = init(URL);
		WebViewClient client = shadowOf(view).getWebViewClient();

		// Returning true means the plug-in loads the URL in the view itself instead of leaving it
		// to WebView.
		assertTrue(client.shouldOverrideUrlLoading(view, URL + "a"));
		assertEquals(URL + "a", shadowOf(view).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(view, request(Uri.parse(URL + "b"))));
		assertEquals(URL + "b", shadowOf(view).getLastLoadedUrl());
		// With no URI the request gets WebViewClient's own answer, which here reads the missing URI.
		assertThrows(NullPointerException.class, () -> client.shouldOverrideUrlLoading(view, request(null)));
		idle();

		// The failed request loaded nothing, so the last URL is still the one from the second
		// navigation.
		assertEquals(URL + "b", shadowOf(view).getLastLoadedUrl());
		// Only the two navigations that went through are reported, in the order they happened.
		assertEquals(Arrays.asList("loading " + URL + "a", "loading " + URL + "b"), events);
	}

	/**
	 * The handler answers every call on the proxy with url, so getUrl() returns it.
	 */
	private static WebResourceRequest request(Uri url) {
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> url);
	}

	@Test
	public void callsBeforeInitAndAfterDestroyAreDropped() {
		// With no view yet, these calls must do nothing and must not create one.
		WebViewPlugin.loadUrl(URL);
		WebViewPlugin.evaluateJavascript("1");
		WebViewPlugin.reload();
		assertNull(WebViewPlugin.sWebView);

		ShadowWebView web = shadowOf(init(URL));
		WebViewPlugin.destroyWebView();
		WebViewPlugin.loadUrl(URL + "late");
		WebViewPlugin.evaluateJavascript("1");
		WebViewPlugin.reload();

		// Still the URL from init, because the calls after destroy reached nothing.
		assertEquals(URL, web.getLastLoadedUrl());
		assertNull(web.getLastEvaluatedJavascript());
		assertEquals(0, web.getReloadInvocations());
	}
}
