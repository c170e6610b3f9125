package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer from Unity's classes.jar), which no
 * registry serves. It holds the game's activity and logs each message, there being no GameObject.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
