package com.norverex.android;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the Norverex client app's credentials service, a sign-in service these machines
 * lack. It answers MSG_REQUEST_CREDENTIALS with an Intent for SignInActivity, or with its own two
 * version numbers when it and the plugin do not fit.
 */
public class CredentialsService extends Service implements Handler.Callback
{
    /** The client's own connect version, and the oldest plugin (SDK) version it supports. */
    public int clientVersion = 1;
    public int minSdkVersionSupported = 7;

    private final Messenger _messenger = new Messenger(new Handler(Looper.getMainLooper(), this));

    @Override
    public IBinder onBind(Intent intent)
    {
        return _messenger.getBinder();
    }

    public boolean handleMessage(Message msg)
    {
        if (msg.what != 1)
            return false;
        Bundle data = msg.getData();
        Message reply;
        if (data.getInt("SDK_CONNECT_VERSION") < minSdkVersionSupported
                || clientVersion < data.getInt("NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED")) {
            reply = Message.obtain(null, 3);
            reply.getData().putInt("NORVEREX_CLIENT_CONNECT_VERSION", clientVersion);
            reply.getData().putInt("SDK_CONNECT_MIN_VERSION_SUPPORTED", minSdkVersionSupported);
        } else {
            reply = Message.obtain(null, 2);
            reply.getData().putParcelable("REQUEST_TOKEN_INTENT", new Intent(this, SignInActivity.class));
        }
        try {
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }
}
