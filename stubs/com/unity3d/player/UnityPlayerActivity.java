// Stand-in for the Unity game's activity, which the manifest launches: it sets
// UnityPlayer.currentActivity to itself when created, as the engine's own activity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Unity's activity also creates and shows the player view here; this stub starts no
        // engine.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
