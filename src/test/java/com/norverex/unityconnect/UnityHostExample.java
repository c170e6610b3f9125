/*
 * Runs the plugin's public calls in the order a game's script would make them, against a
 * Robolectric activity with the client installed, and prints what each call started. ShadowLog is
 * streamed to standard output, so the Unity messages and the plugin's logs appear interleaved with
 * those prints.
 */
package com.norverex.unityconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.flurry.sdk.ReportingRunnable;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, and no more, under Robolectric: the calls a game's script makes, in order,
 * with the client stand-in from stubs/ installed. Not a test; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void runAsAGame()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ClientStandIn.install("com.norverex.android");
        // From here on every Log call, UnitySendMessage's included, is printed as it happens
        // rather than only stored.
        ShadowLog.stream = System.out;

        // The system properties clientId and gameObject let the command override these defaults.
        NorverexConnectUnity.initialize(System.getProperty("clientId", "example-client"), System.getProperty("gameObject", "NorverexHandler"));
        System.out.println("isClientInstalled() returned " + NorverexConnectUnity.isClientInstalled());
        NorverexConnectUnity.openNorverex();
        // getNextStartedActivity would be null here without an installed client;
        // ClientStandIn.install above provides one.
        System.out.println("openNorverex() started " + shadowOf(activity).getNextStartedActivity().toUri(0));
        NorverexConnectUnity.authorize();
        // Idling delivers the service's reply, which starts the sign-in that signIn then plays
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("authorize() started the client's sign-in; its result goes to onActivityResult()");
        ClientStandIn.signIn(activity);
        NorverexConnectUnity.openAppStore();
        System.out.println("openAppStore() started " + shadowOf(activity).getNextStartedActivity().toUri(0));

        // A failing ReportingRunnable ends the run, so the output shows how run handles an
        // exception from execute before the last line prints.
        new ReportingRunnable() {
            public void execute() {
                throw new IllegalStateException("execute() failed");
            }
        }.run();
        System.out.println("ReportingRunnable.run() returned");
    }
}
