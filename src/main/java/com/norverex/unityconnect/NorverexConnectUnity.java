/*
 * Static entry points that Unity calls to sign in through a companion client app. initialize()
 * stores the client id and creates one NorverexConnectUnityProxy on the UI thread. authorize() and
 * onActivityResult() forward to that proxy. openNorverex(), isClientInstalled() and openAppStore()
 * work on the client packages directly, through Unity's current activity.
 */
package com.norverex.unityconnect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NorverexConnectUnity
{
    private static final String TAG = NorverexConnectUnityProxy.class.getSimpleName();
    private static NorverexConnectUnityProxy _proxy;
    /**
     * The packages are tried in this order; index 0 is the one linked from the store page.
     */
    private final static String[] NORVEREX_CLIENT_PACKAGES = { "com.norverex.android", "com.norverex.android.alpha", "com.norverex.android.beta.main" };
    private static String _clientId;

    /**
     * _proxy is assigned only when the posted Runnable runs, so it is still null right after this
     * returns; _clientId is set at once for openAppStore.
     */
    public static void initialize(String clientId, String unityMessageHandlerName)
    {
        if (_proxy == null) {
            _clientId = clientId;

            UnityPlayer.currentActivity.runOnUiThread(
                new Runnable()
                {
                    public void run()
                    {
                        Log.d(TAG, "initializing...");
                        _proxy = new NorverexConnectUnityProxy(UnityPlayer.currentActivity, clientId, unityMessageHandlerName);
                    }
                });
        }
        else
            Log.w(TAG, "already initialized");
    }


    /**
     * initialize must have run, and its UI-thread task must have finished, before this call; until
     * then _proxy is null.
     */
    public static void authorize() {
        _proxy.authorize();
    }


    public static void openNorverex()
    {
        // Launches only the first package in list order that has a launch intent; if none has one,
        // nothing happens.
        for (int i = 0; i < NORVEREX_CLIENT_PACKAGES.length; ++i) {
            Intent intent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(NORVEREX_CLIENT_PACKAGES[i]);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UnityPlayer.currentActivity.startActivity(intent);
                break;
            }
        }
    }

    public static boolean isClientInstalled()
    {
        boolean result = false;
        PackageManager pkman = UnityPlayer.currentActivity.getPackageManager();

        // There is no early exit, so every package is probed; once any lookup succeeds, result
        // stays true.
        for (int i = 0; i < NORVEREX_CLIENT_PACKAGES.length; ++i) {
            try {
                pkman.getPackageInfo(NORVEREX_CLIENT_PACKAGES[i], PackageManager.GET_ACTIVITIES);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return result;
    }


    public static void openAppStore()
    {
        try {
            String encodedClientId = URLEncoder.encode(_clientId, "utf-8");
            // Puts the URL-encoded client id in the referrer; for example, id "a b" is sent as
            // "clientId:a+b".
            Uri storeUri = Uri.parse("market://details?id=" + NORVEREX_CLIENT_PACKAGES[0] + "&referrer=clientId:" + encodedClientId);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, storeUri);
            UnityPlayer.currentActivity.startActivity(marketIntent);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "unsupported encoding");
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Market not installed");
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that arrive before the proxy exists are dropped.
        if (_proxy != null)
            _proxy.onActivityResult(requestCode, resultCode, data);
    }
}
