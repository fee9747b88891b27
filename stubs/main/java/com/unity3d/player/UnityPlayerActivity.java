// Stand-in for Unity's UnityPlayerActivity, the engine's activity that the game's own activity extends.
// The engine is not rebuilt: this is a plain Activity so that the plug-in compiles and runs under
// Robolectric. The jar that `mvn package` makes leaves it out; Unity supplies the real one.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; Unity's class creates its player view and forwards lifecycle calls to it.
 */
public class UnityPlayerActivity extends Activity {
}
