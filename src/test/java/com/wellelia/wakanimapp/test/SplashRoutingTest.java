/*
 * Checks where the launcher activity sends the user when logged out, when tokens are stored and
 * when offline. It also checks that the web client recovers when its access token is revoked.
 * launch resolves the launcher intent through the package manager and builds that class, so these
 * tests follow the manifest rather than a class chosen by hand. nextStarted and await poll the
 * main looper until the routing has happened or the client's callback has given a status.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import data.UserRepository;
import standin.host.StandInServerProcess;
import wakanimapp.wakanimapp.R;

/** The launcher's routing, and the client's status mapping it rests on. */
public class SplashRoutingTest extends StandInTestBase {

    /** Starts the manifest's launcher activity with the intent a tap on the app's icon sends. */
    private static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's application class must be the one Robolectric created, or the launcher
        // runs without the app's setup.
        assertTrue(app instanceof WelleliaAndroidApplication);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume, which is when the splash screen decides where to
        // go.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String nextStarted(Activity from) {
        // The routing can happen after network answers, so the queue is polled before the intent
        // is taken off it.
        waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loggedOutTheLauncherRoutesToRegisterLogin() throws Exception {
        Activity splash = launch();
        // With no stored tokens the splash screen goes to the login screen and finishes itself.
        assertEquals(RegisterLoginActivity.class.getName(), nextStarted(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withStoredTokensTheLauncherRefreshesTheUserAndReachesMain() throws Exception {
        WelleliaWebClient client = signIn(Robolectric.buildActivity(Activity.class).get(), SUBSCRIBER, SUBSCRIBER_PASSWORD);
        UserRepository repo = UserRepository.getInstance(RuntimeEnvironment.getApplication());
        // Clearing the stored user leaves only the tokens, so reaching the main screen requires
        // the splash screen to fetch the user again.
        repo.clear();
        Activity splash = launch();
        waitFor("MainActivity to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The user record is back under the signed-in id, which proves the refresh happened.
        assertNotNull(repo.getUser(client.getUserId()));
        // Building the main screen from the routed intent checks that it opens with its drawer
        // layout.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, main).setup().get().findViewById(R.id.drawer_layout));
    }

    @Test
    public void offlineWithNoUserTheNoInternetDialogRetriesUntilOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the splash screen shows its no-internet dialog instead of
        // routing.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = launch();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.dialog_no_internet_desc),
                ((TextView) first.findViewById(android.R.id.message)).getText().toString());

        // Tapping retry while still offline shows a new dialog and starts no activity.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the retry's check and the new dialog run.
        shadowOf(splash.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Once the network is back, the same retry button continues the routing. With no tokens it
        // leads to the login screen.
        shadowOf(cm).setActiveNetworkInfo(online);
        ((AlertDialog) second).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(RegisterLoginActivity.class.getName(), nextStarted(splash));
    }

    private static ResultCode await(java.util.function.Consumer<AtomicReference<ResultCode>> call) {
        // The call is given this reference and sets it from its callback; null means no answer
        // yet.
        AtomicReference<ResultCode> status = new AtomicReference<>();
        call.accept(status);
        waitFor("the answer", () -> status.get() != null);
        return status.get();
    }

    @Test
    public void aRevokedAccessTokenIsRefreshedAndTheCallRetried() {
        WelleliaWebClient client = signIn(Robolectric.buildActivity(Activity.class).get(), SUBSCRIBER, SUBSCRIBER_PASSWORD);
        // The refresh tokens are recorded before the revoke so they can be compared with what
        // follows.
        JsonElement refreshTokens = JsonParser.parseString(StandInServerProcess.state()).getAsJsonObject().get("refreshTokens");
        // The server revokes the access tokens it has issued, so the next call with the old token
        // is rejected.
        StandInServerProcess.post("/__standin/revoke-tokens", "");
        // The call still ends OK only if the client refreshes the token and retries the request.
        assertEquals(ResultCode.OK, await(s -> client.getWatchlist((status, message, body) -> s.set(status))));
        // the one-use refresh token was spent on a new pair
        assertNotEquals(refreshTokens, JsonParser.parseString(StandInServerProcess.state()).getAsJsonObject().get("refreshTokens"));
    }
}
