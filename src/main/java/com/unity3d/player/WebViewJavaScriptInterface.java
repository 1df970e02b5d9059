/*
 * WebViewPlugin registers an instance of this empty class as the page's Unity JavaScript object.
 */
package com.unity3d.player;

class WebViewJavaScriptInterface {
}
