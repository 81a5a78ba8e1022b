// Stand-in for Unity's UnityPlayer: the Unity engine is not rebuilt here, so a message to a game object
// is written to the log (tag "Unity") to show what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String value) {
        Log.i("Unity", gameObject + "." + method + "(" + value + ")");
    }
}
