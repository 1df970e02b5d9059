/*
 * Interface for web view title, navigation, progress and error events; WebViewPlugin delivers
 * every call through a Handler.
 */
package com.unity3d.player;

public interface WebViewCallback {
	void onTitleChange(String title);
	void onPageStarted(String url);
	void onUrlLoading(String url);
	void onProgressChange(int progress);
	void onPageFinished(String url);
	void onError(int errorCode, String errorMessage);
}
