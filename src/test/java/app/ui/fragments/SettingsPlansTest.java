/*
 * Drives the settings screen and the plan screen through Robolectric as a user would, then checks
 * the views, the stored preferences and user, and the JSON that StandInServerProcess.state()
 * reports. Every test signs in through HomeLauncher, opens MainActivity from the intent that start
 * records, and taps a drawer entry. The plan tests follow the started intent into
 * RegisterLoginActivity and wait for ChoosePlanFragment. Purchase tests set ShadowBillingClient up
 * before the click, and they read its answer count after it. waitFor, signIn, makeSubscriber,
 * addCoupon and the account constants are reached unqualified, through StandInTestBase.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.MainActivity;
import com.wellelia.wakanimapp.test.RegisterLoginActivity;
import com.wellelia.wakanimapp.test.SplashActivity;
import com.wellelia.wakanimapp.test.StandInTestBase;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.home2.HomeLauncher;
import data.UserRepository;
import prefs.PrefKeys;
import standin.host.ShadowBillingClient;
import standin.host.StandInServerProcess;
import wakanimapp.wakanimapp.R;

public class SettingsPlansTest extends StandInTestBase {

    /** Signs in, opens the main screen and picks a drawer entry, as the user does. */
    private static MainActivity openFromDrawer(String email, String password, int itemId) {
        // get() without setup() only constructs the activity, with no lifecycle calls; it serves
        // as the context and starter for HomeLauncher, and its shadow records what it starts.
        Activity host = Robolectric.buildActivity(SplashActivity.class).get();
        new HomeLauncher(host).loadHome(signIn(host, email, password));
        // Loading is asynchronous, so the test polls for it. peek leaves the intent in place, so
        // the next line can still take it.
        waitFor("the main screen to be started", () -> shadowOf(host).peekNextStartedActivity() != null);
        // setup() runs create, start and resume, so the drawer and the content container exist
        // before pick looks them up.
        return pick(Robolectric.buildActivity(MainActivity.class, shadowOf(host).getNextStartedActivity()).setup().get(), itemId);
    }

    private static MainActivity pick(MainActivity main, int itemId) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer is open at once and no frames need to
        // run.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Runs the item as a tap would, so it reaches the activity's own navigation listener and
        // not a stubbed one.
        nav.getMenu().performIdentifierAction(itemId, 0);
        // the drawer's slide ends as it does on screen (closed, telling its listeners)
        drawer.closeDrawer(GravityCompat.START, false);
        // Runs the posted work, such as the fragment transaction the item starts, so callers find
        // the new screen in place.
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    private static MainActivity openSettings(String email, String password) {
        MainActivity main = openFromDrawer(email, password, R.id.Parametres);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof SettingsFragment);
        return main;
    }

    /** The plan screen, opened from the drawer's upgrade entry with the intent the app builds. */
    private static RegisterLoginActivity openPlans(String email, String password) {
        MainActivity main = openFromDrawer(email, password, R.id.UpgradeMenu);
        // The upgrade entry starts another activity instead of swapping a fragment, so the test
        // takes its intent from the shadow and builds that activity itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterLoginActivity.class.getName(), intent.getComponent().getClassName());
        RegisterLoginActivity plans = Robolectric.buildActivity(RegisterLoginActivity.class, intent).setup().get();
        // The plan fragment is added after setup returns, so the test polls for it.
        waitFor("the plan screen", () -> plans.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChoosePlanFragment);
        return plans;
    }

    private static String typeAndSend(Activity activity, int fieldId, int buttonId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
        activity.findViewById(buttonId).performClick();
        return text;
    }

    @Test
    public void theQualityChosenInSettingsIsWhatTheDownloaderReads() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = openSettings(SUBSCRIBER, SUBSCRIBER_PASSWORD);
        main.findViewById(R.id.ll_quality_video).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        assertEquals(main.getString(R.string.quality_1080), ((TextView) main.findViewById(R.id.tv_video_quality)).getText().toString());
        // the download chain (DownloadEpisodeImageCallback) reads the index under this key and file
        assertEquals(3, main.getSharedPreferences(PrefKeys.PREFS_NAME, 0).getInt(PrefKeys.QUALITY_INDEX, 0));
    }

    @Test
    public void aWrongPinIsRefusedAndTheStandInsPinAccepted() {
        MainActivity main = openSettings(FREE_USER, FREE_USER_PASSWORD);
        EditText field = main.findViewById(R.id.txt_quick_connect);
        typeAndSend(main, R.id.txt_quick_connect, R.id.btn_quick_connect, "000000");
        // The field empties after both the refusal and the acceptance. The toast check on the next
        // line is what tells the two answers apart.
        waitFor("the refusal", () -> field.length() == 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        // The server state is checked as well as the screen, so a refusal shown in the UI while
        // the code still gets linked would fail here.
        assertFalse(pinLinked("482913"));

        typeAndSend(main, R.id.txt_quick_connect, R.id.btn_quick_connect, "482913");
        waitFor("the acceptance", () -> field.length() == 0);
        assertEquals(main.getString(R.string.quick_connect_message_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(pinLinked("482913"));
    }

    @Test
    public void aValidCodeLogsInWithSvod() {
        addCoupon("SVD-100001-200002-300003-400004", 5, "\"svodDays\":30");
        MainActivity main = openSettings(FREE_USER, FREE_USER_PASSWORD);
        String[] parts = {"SVD", "100001", "200002", "300003", "400004"};
        int[] fields = {R.id.txt_coupon_1, R.id.txt_coupon_2, R.id.txt_coupon_3, R.id.txt_coupon_4, R.id.txt_coupon_5};
        // The five parts fill the five fields in order. The next assertion shows that the apply
        // button is enabled once they are all filled.
        for (int i = 0; i < parts.length; i++) {
            ((EditText) main.findViewById(fields[i])).setText(parts[i]);
        }
        assertTrue(main.findViewById(R.id.btn_coupon).isEnabled());
        main.findViewById(R.id.btn_coupon).performClick();
        String welcome = main.getString(R.string.message_coupon_welcome);
        // The welcome toast marks the end of the request; the SVOD check is only made after it,
        // because the user is refreshed before the toast.
        waitFor("the welcome", () -> welcome.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(currentUser(main).isAccountValidSVOD());
    }

    @Test
    public void aPurchaseTheUserDoesNotPayEndsUnpaidAndLeavesNoSvod() {
        RegisterLoginActivity plans = openPlans(FREE_USER, FREE_USER_PASSWORD);
        // A count taken before the click; waiting for it to grow ties the wait to this click's
        // billing flow and not to an earlier one.
        int before = ShadowBillingClient.flowsAnswered();
        plans.findViewById(R.id.btn_plan_choose).performClick();
        waitFor("the purchase sheet's answer", () -> ShadowBillingClient.flowsAnswered() > before);
        // a purchase the user cancels shows no message and posts nothing
        assertNull(ShadowDialog.getLatestDialog());
        String state = StandInServerProcess.state();
        // The state is passed as the message, so a failing run prints what the server recorded.
        assertFalse(state, state.contains("\"verified\""));
        assertFalse(currentUser(plans).isAccountValidSVOD());
    }

    @Test
    public void aPaidPurchaseIsPostedAndTheUnverifiedAnswerGrantsNoSvod() {
        // Set before the plan screen opens, so the first purchase flow answers as paid with this
        // product.
        ShadowBillingClient.answerNextPurchaseWith("svod_monthly");
        RegisterLoginActivity plans = openPlans(FREE_USER, FREE_USER_PASSWORD);
        plans.findViewById(R.id.btn_plan_choose).performClick();
        String failed = plans.getString(R.string.could_not_complete_purchase);
        waitFor("the server's answer", () -> failed.equals(shownMessage()));
        String state = StandInServerProcess.state();
        // The post must carry both offer ids, and it must be recorded as unverified. The check
        // after it shows that such an answer grants no SVOD.
        assertTrue(state, state.contains("\"selectedOfferId\":1") && state.contains("\"selectedProviderOfferId\":11")
                && state.contains("\"verified\":false"));
        assertFalse(currentUser(plans).isAccountValidSVOD());
    }

    @Test
    public void buyingWhileTheServerSeesARunningSubscriptionSendsTheUserToTheStore() {
        RegisterLoginActivity plans = openPlans(FREE_USER, FREE_USER_PASSWORD);
        // the subscription started elsewhere: the offers answer carries the subscription exception
        makeSubscriber(FREE_USER);
        plans.findViewById(R.id.btn_plan_choose).performClick();
        String manage = plans.getString(R.string.google_billing_ManageSubscriptionError);
        waitFor("the manage-subscription message", () -> manage.equals(shownMessage()));
    }

    private static boolean pinLinked(String pin) {
        // Scans the "pins" array for the first entry with this code. A pin counts as linked only
        // if linkedUserId exists and is not JSON null; a code that is absent gives false.
        for (JsonElement p : JsonParser.parseString(StandInServerProcess.state()).getAsJsonObject().getAsJsonArray("pins")) {
            JsonObject o = p.getAsJsonObject();
            if (o.get("code").getAsString().equals(pin)) {
                return o.has("linkedUserId") && !o.get("linkedUserId").isJsonNull();
            }
        }
        return false;
    }

    private static User currentUser(Activity activity) {
        // Reads the user that the repository holds for the signed-in id, as the app would, and not
        // the server's copy.
        return UserRepository.getInstance(activity).getUser(new WelleliaWebClient(activity).getUserId());
    }

    private static String shownMessage() {
        // Both a missing dialog and a dialog with no message view give null, so the waitFor
        // equality checks return false rather than throw.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
