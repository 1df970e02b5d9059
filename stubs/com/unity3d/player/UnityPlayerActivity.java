// A plain stand-in for the activity that the Unity engine starts, which is not rebuilt here.
// In a Unity project the engine brings the real class, and the jar leaves this out.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	// Declared by this class itself, where WebViewPlugin looks for it.
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}
}
