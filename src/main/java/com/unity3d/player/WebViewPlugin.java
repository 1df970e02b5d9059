/*
 * Shows one full-screen, transparent WebView on top of the Unity player view, inset by the given
 * margins, and passes its page events to a WebViewCallback. Each public entry point reads
 * UnityPlayer.currentActivity, checks that it is still alive, and does its WebView work on the UI
 * thread. The single view lives in the static sWebView: initWebView replaces it and destroyWebView
 * clears it. Events are posted to a Handler tied to the looper of the thread that called
 * initWebView, not to the UI thread. The UnityPlayer is read by reflection from the activity's
 * mUnityPlayer field.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

@SuppressWarnings("unused")
public class WebViewPlugin {
	/**
	 * Written and read only inside UI-thread runnables here; null before the first init, after
	 * destroy, or when init found no player.
	 */
	public static WebView sWebView;

	public static void initWebView(
			final String url,
			final int safeInsetLeft,
			final int safeInsetTop,
			final int safeInsetRight,
			final int safeInsetBottom,
			final WebViewCallback callback)
	{
		final Activity activity = UnityPlayer.currentActivity;

		if (isValid(activity)) {
			// Built on the calling thread before switching threads, so every callback posted
			// through it runs on the caller's looper.
			final Handler handler = new Handler(Looper.myLooper());

			activity.runOnUiThread(() -> {
				final UnityPlayer unityPlayer = reflectUnityPlayer(activity);

				//kill any existing instance
				destroyWebViewOnUIThread(unityPlayer);

				// sWebView stays null here, so the later loadUrl, reload and evaluateJavascript
				// calls do nothing.
				if (unityPlayer == null) {
					//dead unity player. No point in creating a web view
					return;
				}

				sWebView = new WebView(activity);
				// Transparent, so the Unity scene shows through empty areas.
				sWebView.setBackgroundColor(Color.TRANSPARENT);
				sWebView.setFocusable(true);
				sWebView.setFocusableInTouchMode(true);
				sWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);

				WebSettings webSettings = sWebView.getSettings();
				webSettings.setAllowFileAccess(true);
				webSettings.setSupportZoom(false);
				webSettings.setBuiltInZoomControls(false);
				webSettings.setUseWideViewPort(true);
				webSettings.setSupportMultipleWindows(false);
				webSettings.setAppCacheEnabled(true);
				webSettings.setDomStorageEnabled(true);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setGeolocationEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

				// The registered object declares no methods, so pages get a Unity object with
				// nothing to call.
				sWebView.addJavascriptInterface(new WebViewJavaScriptInterface(), "Unity");

				sWebView.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onProgressChanged(WebView view, final int newProgress) {
						super.onProgressChanged(view, newProgress);
						// The int and String event values are captured in the lambda and delivered
						// later on the handler's thread.
						handler.post(() -> callback.onProgressChange(newProgress));
					}

					@Override
					public void onReceivedTitle(WebView view, String title) {
						super.onReceivedTitle(view, title);
						handler.post(() -> callback.onTitleChange(title));
					}
				});

				sWebView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						handler.post(() -> callback.onPageFinished(url));
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						handler.post(() -> callback.onPageStarted(url));
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Each navigation is loaded in this same view and reported as
						// onUrlLoading. Returning true stops the WebView's own handling, so the
						// URL is not loaded a second time.
						view.loadUrl(url);
						handler.post(() -> callback.onUrlLoading(url));

						return true;
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						Uri uri = request.getUrl();

						if (uri != null) {
							// The request-based overload forwards to the string one. Only a
							// request with no URI falls back to the default behaviour.
							return shouldOverrideUrlLoading(view, uri.toString());
						}

						return super.shouldOverrideUrlLoading(view, request);
					}

					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError error) {
						// By default the base class cancels the load. The failure is then reported
						// as code -1 with an empty message.
						super.onReceivedSslError(view, sslErrorHandler, error);
						handler.post(() -> callback.onError(-1, ""));
					}

					@Override
					public void onReceivedError(WebView view, final int errorCode, final String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						handler.post(() -> callback.onError(errorCode, description));
					}

					@Override
					public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
						super.onReceivedHttpError(view, request, errorResponse);
						// This fires for any request that gets an HTTP error status, not only the
						// main page. It is reported as -2 with no status text.
						handler.post(() -> callback.onError(-2, ""));
					}
				});

				// The view fills the parent minus the margins. For example, insets 0, 80, 0, 40
				// start it 80 pixels below the top and make it 120 pixels shorter than the player.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				layoutParams.gravity = Gravity.NO_GRAVITY;
				layoutParams.setMargins(safeInsetLeft, safeInsetTop, safeInsetRight, safeInsetBottom);
				sWebView.setLayoutParams(layoutParams);
				unityPlayer.addViewToPlayer(sWebView, false);

				// A null or empty url leaves the view blank until loadUrl is called.
				if (!TextUtils.isEmpty(url)) {
					sWebView.loadUrl(url);
				}
			});
		}
	}

	public static void evaluateJavascript(final String js) {
		final Activity activity = UnityPlayer.currentActivity;

		if (isValid(activity)) {
			activity.runOnUiThread(() -> {
				if (sWebView != null) {
					// A null result callback means the script's return value is dropped.
					sWebView.evaluateJavascript(js, null);
				}
			});
		}
	}

	public static void loadUrl(final String url) {
		final Activity activity = UnityPlayer.currentActivity;

		if (isValid(activity)) {
			activity.runOnUiThread(() -> {
				if (sWebView != null) {
					sWebView.loadUrl(url);
				}
			});
		}
	}

	public static void reload() {
		final Activity activity = UnityPlayer.currentActivity;

		if (isValid(activity)) {
			activity.runOnUiThread(() -> {
				if (sWebView != null) {
					sWebView.reload();
				}
			});
		}
	}

	public static void destroyWebView() {
		final Activity activity = UnityPlayer.currentActivity;

		if (isValid(activity)) {
			// If the activity has started finishing by now, reflectUnityPlayer returns null, and
			// the view is destroyed without being detached.
			activity.runOnUiThread(() -> destroyWebViewOnUIThread(reflectUnityPlayer(activity)));
		}
	}

	/**
	 * Only a null activity is ruled out here. Any failure, whether in building the probe view or
	 * in waiting for it, yields an empty string.
	 */
	public static String getUserAgent() {
		final Activity activity = UnityPlayer.currentActivity;

		if (activity != null) {

			FutureTask<String> task = new FutureTask<>(() -> {
				final String defaultUserAgent = "";
				try {
					// This throwaway probe view is never attached to the player, and it has no
					// link to sWebView.
					WebView webView = new WebView(activity);
					WebSettings webSettings = webView.getSettings();

					if (webSettings != null) {
						String userAgent = webSettings.getUserAgentString();
						webView.destroy();

						return userAgent;
					}

					return defaultUserAgent;

				} catch (Throwable thr) {
					return defaultUserAgent;
				}
			});

			// When called on the UI thread, runOnUiThread runs the task at once, so get() does not
			// wait. From any other thread, the caller blocks until the UI thread runs it.
			activity.runOnUiThread(task);

			try {
				return task.get();
			} catch (Throwable thr) {
				return "";
			}
		}

		return "";
	}

	private static void destroyWebViewOnUIThread(UnityPlayer unityPlayer)
	{
		if (sWebView != null) {
			if (unityPlayer != null) {
				unityPlayer.removeViewFromPlayer(sWebView);
			}

			sWebView.destroy();
		}

		// Cleared in every case, so repeated calls are harmless.
		sWebView = null;
	}

	private static boolean isValid(Activity activity) {
		return activity != null
			&& 	!activity.isFinishing()
			&&	!activity.isDestroyed();
	}

	private static UnityPlayer reflectUnityPlayer(Activity activity)
	{
		try {
			if (WebViewPlugin.isValid(activity)) {
				// getDeclaredField searches only the activity's own class. If the field is
				// declared in a superclass, it throws, and the method returns null.
				Field field = activity.getClass().getDeclaredField("mUnityPlayer");
				field.setAccessible(true);
				return (UnityPlayer)field.get(activity);
			}
		}
		catch (Throwable thr) {
			thr.printStackTrace();
		}
		return null;
	}
}
