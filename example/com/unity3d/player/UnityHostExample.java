/*
 * Drives the WebView plug-in end to end the way a game would, printing each step. It builds the
 * player activity, opens a view with margins 10,20,30,40 and a callback that prints every event,
 * then fires a page load by hand through the clients the plug-in registered on the view. After
 * that it calls each remaining plug-in entry point and prints what the shadow recorded. The
 * activity must be set up before initWebView, since the view goes into that activity's player.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does Unity's part, and no more: starts the player's activity and makes the calls that a game's
 * scripts make. Robolectric's WebView fetches no page, so this plays the page's side too.
 * Run: mvn -q test -Dtest=UnityHostExample -Durl=https://example.com/
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		// Falls back to example.com when no -Durl is given on the command line.
		String url = System.getProperty("url", "https://example.com/");
		// setup() runs onCreate, which builds the player view that initWebView attaches the
		// WebView to.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();

		WebViewPlugin.initWebView(url, 10, 20, 30, 40, new WebViewCallback() {
			public void onTitleChange(String title) { print("event onTitleChange", title); }
			public void onPageStarted(String url) { print("event onPageStarted", url); }
			public void onUrlLoading(String url) { print("event onUrlLoading", url); }
			public void onProgressChange(int progress) { print("event onProgressChange", progress); }
			public void onPageFinished(String url) { print("event onPageFinished", url); }
			public void onError(int errorCode, String errorMessage) { print("event onError", errorCode + " " + errorMessage); }
		});
		// The view is read from the plug-in's static field, where initWebView leaves it.
		WebView view = WebViewPlugin.sWebView;
		ShadowWebView web = shadowOf(view);
		// The cast holds because the player the view sits in is a FrameLayout.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
		print("initWebView: view in", view.getParent().getClass().getSimpleName()
				+ ", margins " + layoutParams.leftMargin + "," + layoutParams.topMargin
				+ "," + layoutParams.rightMargin + "," + layoutParams.bottomMargin
				+ ", loaded " + web.getLastLoadedUrl());

		// The page's side: what a real WebView would report while it loads the page.
		WebViewClient client = web.getWebViewClient();
		WebChromeClient chrome = web.getWebChromeClient();
		// The calls follow a real load's order: started, progress, title, finished, then a
		// followed link with "#followed" appended.
		client.onPageStarted(view, url, null);
		chrome.onProgressChanged(view, 60);
		chrome.onReceivedTitle(view, "Example Domain");
		client.onPageFinished(view, url);
		client.shouldOverrideUrlLoading(view, url + "#followed");
		// Runs whatever the calls above queued on the main looper, so any events waiting there
		// print before the next steps.
		shadowOf(Looper.getMainLooper()).idle();

		// The "?again" suffix makes this load distinguishable from the first one in the printout.
		WebViewPlugin.loadUrl(url + "?again");
		print("loadUrl: loaded", web.getLastLoadedUrl());
		WebViewPlugin.evaluateJavascript("document.title");
		print("evaluateJavascript: ran", web.getLastEvaluatedJavascript());
		WebViewPlugin.reload();
		print("reload: reloads", web.getReloadInvocations());
		print("getUserAgent", WebViewPlugin.getUserAgent());
		WebViewPlugin.destroyWebView();
		// Prints "no" when destroyWebView has taken the view out of the player.
		print("destroyWebView: view in player", view.getParent() != null ? "yes" : "no");
	}

	/**
	 * Prints one "what: value" line, for example "reload: reloads: 1".
	 */
	private static void print(String what, Object value) {
		System.out.println(what + ": " + value);
	}
}
