/*
 * Drives the static NorverexConnectUnity plugin as a Unity game would, against a fresh Robolectric
 * activity set as UnityPlayer's activity, with ClientStandIn installing the client where a test
 * needs one. What the plugin sends the game is read back from the lines
 * UnityPlayer.UnitySendMessage logs under the tag Unity. Started intents are read from the
 * activity's shadow. Because the plugin keeps its proxy in a static field, every test clears that
 * field first.
 */
package com.norverex.unityconnect;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norverex.android.CredentialsService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NorverexConnectUnityTest
{
    private Activity activity;

    @Before
    public void startGame() throws Exception
    {
        // The plugin keeps its proxy for the life of the process; each test starts as a new game.
        Field proxy = NorverexConnectUnity.class.getDeclaredField("_proxy");
        // The field is reached by reflection with access checks lifted, and passing null as the
        // target sets the static value.
        proxy.setAccessible(true);
        proxy.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The assertions below look for started intents on this same activity's shadow.
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Returns only the message texts logged under tag, in logging order, so a whole list can be
     * compared at once.
     */
    private static List<String> logs(String tag)
    {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Idling the main looper delivers the messages exchanged with the client's service, whose
     * handler runs on that looper, before a test looks for the sign-in.
     */
    private void authorize()
    {
        NorverexConnectUnity.authorize();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeAnswersActivityResultsOnceRunOnTheUiThread()
    {
        // Sent before initialize, this result adds no Unity line; the assertion below sees only
        // the one sent after initialize.
        NorverexConnectUnity.onActivityResult(31859, Activity.RESULT_CANCELED, null);
        NorverexConnectUnity.initialize("my-client", "NorverexHandler");
        // Lets whatever initialize posted to the main looper run before the next result arrives.
        shadowOf(Looper.getMainLooper()).idle();
        NorverexConnectUnity.onActivityResult(31859, Activity.RESULT_CANCELED, null);
        assertEquals(asList("UnitySendMessage NorverexHandler OnAuthFailed canceled"), logs("Unity"));

        // A second initialize is refused, and the refusal is logged under the proxy's tag.
        NorverexConnectUnity.initialize("my-client", "NorverexHandler");
        assertTrue(logs("NorverexConnectUnityProxy").contains("already initialized"));
    }

    @Test
    public void isClientInstalledFindsAnyClientPackage()
    {
        assertFalse(NorverexConnectUnity.isClientInstalled());
        // A package name other than com.norverex.android still counts as an installed client.
        ClientStandIn.install("com.norverex.android.beta.main");
        assertTrue(NorverexConnectUnity.isClientInstalled());
    }

    @Test
    public void openNorverexStartsTheInstalledClientInANewTask()
    {
        NorverexConnectUnity.openNorverex();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ClientStandIn.install("com.norverex.android.alpha");
        NorverexConnectUnity.openNorverex();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.norverex.android.alpha", started.getComponent().getPackageName());
        // Masking checks only that the NEW_TASK bit is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void openAppStoreShowsTheClientWithTheEncodedClientId()
    {
        // The space and ampersand show that the id is form-encoded in the referrer: a b&c becomes
        // a+b%26c, which keeps the query string intact.
        NorverexConnectUnity.initialize("a b&c", "NorverexHandler");
        NorverexConnectUnity.openAppStore();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.norverex.android&referrer=clientId:a+b%26c", started.getDataString());
    }

    @Test
    public void authorizeSignsInThroughTheClientAndUnbinds()
    {
        ClientStandIn.install("com.norverex.android");
        NorverexConnectUnity.initialize("my-client", "NorverexHandler");
        authorize();
        ClientStandIn.signIn(activity);
        // SignInActivity returns token: followed by the CLIENT_ID extra, so token:my-client proves
        // the id reached the client's intent.
        assertEquals(asList("UnitySendMessage NorverexHandler OnAuthSuccess token:my-client"), logs("Unity"));
        // A single unbound connection shows the plugin released its service binding after the
        // exchange.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void onActivityResultReportsOtherFailuresAndIgnoresOtherRequests()
    {
        NorverexConnectUnity.initialize("my-client", "NorverexHandler");
        // RESULT_FIRST_USER is neither OK nor CANCELED, so it is reported as unknown problem. The
        // next call, with request code 1, adds nothing despite carrying a token.
        NorverexConnectUnity.onActivityResult(31859, Activity.RESULT_FIRST_USER, null);
        NorverexConnectUnity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("TOKEN_STRING", "t"));
        assertEquals(asList("UnitySendMessage NorverexHandler OnAuthFailed unknown problem"), logs("Unity"));
    }

    @Test
    public void authorizeReportsAnIncompatibleClientWithoutSigningIn()
    {
        CredentialsService client = ClientStandIn.install("com.norverex.android");
        // Raising the minimum from 7 to 8 makes the stub send its two version numbers instead of a
        // sign-in intent. The failure echoes them as client=1 and minSdkVersion=8.
        client.minSdkVersionSupported = 8;
        NorverexConnectUnity.initialize("my-client", "NorverexHandler");
        authorize();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(asList("UnitySendMessage NorverexHandler OnAuthFailed incompatible client version (client=1, minSdkVersion=8)"), logs("Unity"));
    }

    @Test
    public void authorizeWithoutClientReportsFailure()
    {
        NorverexConnectUnity.initialize("my-client", "NorverexHandler");
        authorize();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Without an installed client nothing is started, and the failure sent to the game names
        // the missing service.
        assertEquals(asList("UnitySendMessage NorverexHandler OnAuthFailed no client service"), logs("Unity"));
    }
}
