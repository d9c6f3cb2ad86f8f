package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which the plug-in's host (the Unity engine) provides. It holds the
 * current Activity and writes each message sent to Unity to the Android log under its own tag.
 */
public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs the message and calls nothing, unlike Unity, which delivers it to the named
        // method on the named GameObject.
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
