// Stand-in for the game engine's host Activity (Unity's UnityPlayerActivity, not rebuilt here):
// a plain Activity, so the app's activity has its base class.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's, it creates no UnityPlayer view and forwards no lifecycle calls.
 */
public class UnityPlayerActivity extends Activity {
}
