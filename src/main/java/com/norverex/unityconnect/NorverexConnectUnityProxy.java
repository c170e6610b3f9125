/*
 * Runs the sign-in handshake between a Unity game and a companion client app over a bound service.
 * authorize() binds to the first client package that exposes the credentials service, or reuses an
 * open binding. Once connected, it sends a request with this SDK's version and the oldest client
 * version it accepts, and names _inMessenger as the reply address. handleMessage() takes the
 * reply, which is either an intent to launch for a token or a version mismatch. onActivityResult()
 * turns the launched activity's result into an OnAuthSuccess or OnAuthFailed message to the Unity
 * handler, and unbinds after success.
 */
package com.norverex.unityconnect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

class NorverexConnectUnityProxy implements Handler.Callback
{
    private static final String TAG = NorverexConnectUnityProxy.class.getSimpleName();
    private static final String UNITY_AUTH_SUCCESSFUL = "OnAuthSuccess";
    private static final String UNITY_AUTH_FAILED = "OnAuthFailed";

    /**
     * Message codes shared with the client service: code 1 is sent, and codes 2 and 3 are accepted
     * as replies.
     */
    private static final int MSG_REQUEST_CREDENTIALS = 1;
    private static final int MSG_RESPONSE_CREDENTIALS = 2;
    private static final int MSG_RESPONSE_VERSION_INCOMPATIBILITY = 3;

    private static final String RESPONSE_TOKEN_STRING = "TOKEN_STRING";
    private static final String INTENT_EXTRA_CLIENT_ID = "CLIENT_ID";

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult to pick
     * out the token result.
     */
    private static final int REQUEST_AUTH_TOKEN = 31859;

    private static final String ARGUMENT_SDK_CONNECT_VERSION = "SDK_CONNECT_VERSION";
    private static final String ARGUMENT_SDK_CONNECT_MIN_VERSION_SUPPORTED = "SDK_CONNECT_MIN_VERSION_SUPPORTED";
    private static final String ARGUMENT_NORVEREX_CLIENT_CONNECT_VERSION = "NORVEREX_CLIENT_CONNECT_VERSION";
    private static final String ARGUMENT_NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED = "NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED";
    private static final String BUNDLE_KEY_REQUEST_TOKEN_INTENT = "REQUEST_TOKEN_INTENT";
    /**
     * Both values are put into every request, under the SDK version key and the client
     * minimum-version key.
     */
    private static final int SDK_VERSION = 7;
    private static final int CLIENT_MIN_VERSION = 1;
    private static final String[] NORVEREX_CLIENT_PACKAGES = { "com.norverex.android", "com.norverex.android.alpha", "com.norverex.android.beta.main" };

    private Context _context;
    private String _clientApplicationId;
    private ServiceConnection _serviceConnection;
    private String _unityMessageHandlerName = null;
    /**
     * Non-null only while bound; isConnected tests nothing else.
     */
    private Messenger _outMessenger;
    private Messenger _inMessenger;

    public NorverexConnectUnityProxy(Context context, String clientApplicationId, String unityMessageHandlerName)
    {
        _context = context;
        _unityMessageHandlerName = unityMessageHandlerName;
        _clientApplicationId = clientApplicationId;

        // On connect, the request is sent at once, so a bind started by authorize finishes the
        // request without another call.
        _serviceConnection = new ServiceConnection()
            {
                public void onServiceDisconnected(ComponentName name)
                {
                    Log.d(TAG, "Service disconnected");
                    // Clearing it makes the next authorize bind again instead of sending on a dead
                    // binder.
                    _outMessenger = null;
                }

                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    Log.d(TAG, "Service connected");
                    _outMessenger = new Messenger(service);

                    continueAuthorization();
                }
            };

        // Handler(this) uses the looper of the constructing thread; initialize builds the proxy on
        // the UI thread, so replies are handled there.
        _inMessenger = new Messenger(new Handler(this));
    }


    protected void unityMessage(String method, String message)
    {
        // With no handler name, results are not delivered anywhere.
        if (_unityMessageHandlerName != null)
            UnityPlayer.UnitySendMessage(_unityMessageHandlerName, method, message);
    }


    public boolean handleMessage(Message msg)
    {
        boolean result = true;
        Bundle data = msg.getData();

        switch (msg.what)
        {
        case MSG_RESPONSE_CREDENTIALS:
            Intent intent = data.getParcelable(BUNDLE_KEY_REQUEST_TOKEN_INTENT);
            // Adds this app's client id to the intent the service returned, then launches that
            // intent for a result.
            intent.putExtra(INTENT_EXTRA_CLIENT_ID, _clientApplicationId);
            UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_AUTH_TOKEN);
            break;
        case MSG_RESPONSE_VERSION_INCOMPATIBILITY:
            // -1 marks a value missing from the reply; for example, client 2 with minimum 8 gives
            // "incompatible client version (client=2, minSdkVersion=8)".
            int clientVersion = data.getInt(ARGUMENT_NORVEREX_CLIENT_CONNECT_VERSION, -1);
            int supportedSdkVersion = data.getInt(ARGUMENT_SDK_CONNECT_MIN_VERSION_SUPPORTED, -1);
            String errMsg = "incompatible client version (client=" + clientVersion + ", minSdkVersion=" + supportedSdkVersion + ')';
            Log.e(TAG, errMsg);
            unityMessage(UNITY_AUTH_FAILED, errMsg);
            break;
        default:
            // Returning false lets the Handler fall back to its own handleMessage for unknown
            // codes.
            result = false;
            break;
        }

        return result;
    }


    public boolean isConnected()
    {
        return _outMessenger != null;
    }


    private boolean connect()
    {
        Log.d(TAG, "Connecting to Norverex...");
        Intent serviceIntent = new Intent("com.norverex.android.REQUEST_CREDENTIALS");
        // Binds to the first package whose service resolves. If none resolves, it returns false.
        for (String packageName : NORVEREX_CLIENT_PACKAGES) {
            serviceIntent.setPackage(packageName);
            if (_context.getPackageManager().resolveService(serviceIntent, 0) != null)
                return _context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
        }
        return false;
    }


    private void disconnect()
    {
        Log.d(TAG, "Disconnecting from Norverex...");
        // Called only after a token arrives; the next authorize then binds again.
        _context.unbindService(_serviceConnection);
        _outMessenger = null;
    }


    public void authorize()
    {
        if (!isConnected()) {
            // When not connected, the request is sent later from onServiceConnected, once the bind
            // completes. If no client service can be bound, Unity is told at once.
            if (!connect())
                unityMessage(UNITY_AUTH_FAILED, "no client service");
        } else {
            continueAuthorization();
        }
    }


    private void continueAuthorization()
    {
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_SDK_CONNECT_VERSION, SDK_VERSION);
        args.putInt(ARGUMENT_NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED, CLIENT_MIN_VERSION);
        // Message.obtain reuses a pooled Message when one is free.
        Message msg = Message.obtain(null, MSG_REQUEST_CREDENTIALS);
        msg.setData(args);
        msg.replyTo = _inMessenger;

        try {
            // Reached only with _outMessenger set, either from onServiceConnected or when
            // isConnected was true.
            _outMessenger.send(msg);
        } catch (RemoteException ex) {
            Log.e(TAG, "failed to request credentials: " + ex.getMessage());
            unityMessage(UNITY_AUTH_FAILED, ex.getMessage());
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Other request codes are ignored, so the game's own activity results pass through
        // untouched.
        if (requestCode == REQUEST_AUTH_TOKEN)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String tokenString = data.getStringExtra(RESPONSE_TOKEN_STRING);
                Log.d(TAG, "got token");
                unityMessage(UNITY_AUTH_SUCCESSFUL, tokenString);
                // Unbinds only on success; after a cancel or a failure the binding stays open, so
                // a retry sends directly.
                disconnect();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                unityMessage(UNITY_AUTH_FAILED, "canceled");
            }
            else
            {
                unityMessage(UNITY_AUTH_FAILED, "unknown problem");
            }
        }
    }
}
