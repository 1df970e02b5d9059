// A plain stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: only what the
// plug-in calls. In a Unity project the engine brings the real class, and the jar leaves this out.
package com.unity3d.player;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	// The stand-in draws no scene, so the flag changes nothing here.
	public void addViewToPlayer(View view, boolean flag) {
		addView(view);
	}

	public void removeViewFromPlayer(View view) {
		removeView(view);
	}
}
