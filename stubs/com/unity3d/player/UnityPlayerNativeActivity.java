/*
 * Stand-in for the Unity player's host activity, which only the Unity engine ships: a plain
 * Activity with no player inside.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
