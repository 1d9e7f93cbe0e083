// Stand-in for Unity's engine player: only the activity and the message channel the plug-in uses.
// Each message is handed to android.util.Log under the game object's name.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(gameObject, message);
    }
}
