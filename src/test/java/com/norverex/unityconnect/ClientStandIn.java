package com.norverex.unityconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.norverex.android.CredentialsService;
import com.norverex.android.SignInActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs the Norverex client stand-in from stubs/ under Robolectric, for the tests and
 * UnityHostExample alike, and plays its sign-in as the game's activity would.
 */
final class ClientStandIn
{
    /** Installs the client in packageName: its credentials service, and SignInActivity as its launcher. */
    static CredentialsService install(String packageName)
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName service = new ComponentName(packageName, CredentialsService.class.getName());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter("com.norverex.android.REQUEST_CREDENTIALS"));
        ComponentName launcher = new ComponentName(packageName, SignInActivity.class.getName());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, main);
        CredentialsService client = Robolectric.setupService(CredentialsService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(service, client.onBind(null));
        return client;
    }

    /** Runs the sign-in that the plugin started from activity and hands its result to the plugin. */
    static void signIn(Activity activity)
    {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity signIn = shadowOf(Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get());
        NorverexConnectUnity.onActivityResult(started.requestCode, signIn.getResultCode(), signIn.getResultIntent());
    }
}
