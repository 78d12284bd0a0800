/*
 * Runs the sign-in and account flows end to end in Robolectric: the welcome carousel, login and
 * its errors and lockout, registration rules, coupons from the menu, logout and the older landing
 * page. Each test builds the activity from an explicit intent, types into fields, clicks, then
 * polls with waitFor for the answer, which arrives asynchronously. It then checks the screen,
 * dialogs and toasts, the stored user and token preferences, and StandInServerProcess.state().
 * openForm, submit and waitForStart combine into logInToMain, which the menu tests use to reach
 * MainActivity. Inherited helpers such as makeSubscriber, makeBuyer and addCoupon prepare the
 * server state before the screens open.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import com.asksira.loopingviewpager.LoopingViewPager;
import com.wellelia.wakanimapp.test.override.rd.PageIndicatorView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.navigation.NavigationView;
import app.ui.fragments.ChoosePlanFragment;
import app.ui.fragments.IntroFragment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import data.UserRepository;
import java.util.concurrent.atomic.AtomicReference;
import com.wellelia.wakanimapp.common.models.RegisterMinimalResult;
import com.wellelia.wakanimapp.common.models.RegisterResult;
import standin.host.ShadowFirebaseMessaging;
import standin.host.StandInServerProcess;
import wakanimapp.wakanimapp.R;

/** The account flows: welcome carousel, log in, register, coupon, log out. */
public class AccountFlowsTest extends StandInTestBase {

    /** RegisterLoginActivity as the app opens it for a signed-out user, with the form shown. */
    private static RegisterLoginActivity openForm(int button) {
        // Built the way the app opens it for a signed-out user. The click picks the login or the
        // register form, and the idle commits the fragment change that the click posts.
        RegisterLoginActivity activity = Robolectric.buildActivity(RegisterLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterLoginActivity.class)).setup().get();
        activity.findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static void submit(Activity activity, String user, String password) {
        ((TextView) activity.findViewById(R.id.et_user)).setText(user);
        ((TextView) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_submit).performClick();
    }

    private static Intent waitForStart(Activity activity) {
        // peek only tests for a start without consuming it; the following call then takes that
        // same intent, so a later test step does not see it again.
        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A user's swipe over one page width: positive shows the previous page, negative the next. */
    private static void swipe(LoopingViewPager pager, int direction) {
        // A fake drag moves the pager as a touch drag would. It is made of ten steps that together
        // cover one page width: at a width of 1000 px, each step moves 100 px.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(direction * pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        // The drag ends with a settle that is posted to the main looper; the idle lets the page
        // and the indicator reach their final state before the assertions run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void carouselLoopsFiveSlidesAndTheIndicatorFollowsAcrossTheWrap() {
        RegisterLoginActivity activity = Robolectric.buildActivity(RegisterLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterLoginActivity.class)).setup().get();
        LoopingViewPager pager = activity.findViewById(R.id.ivp_intro);
        PageIndicatorView dots = activity.findViewById(R.id.ivp_pager_indicator);
        // The indicator counts five slides. The assertions below show the pager's item numbers
        // running one above the dots: item 5 shows dot 4, and item 1 shows dot 0.
        assertEquals(5, dots.getCount());
        assertEquals(0, dots.getSelection());
        // The swipe distance is a fraction of the width, so a zero width would drag nothing and
        // leave the selection unchanged.
        assertTrue(pager.getWidth() > 0);

        // Going back from the first slide lands on the last dot, 4; going forward from there wraps
        // to dot 0 and then to dot 1.
        swipe(pager, 1);   // back from the first slide: the last one
        assertEquals(4, dots.getSelection());
        assertEquals(5, pager.getCurrentItem());
        swipe(pager, -1);  // on past the last slide: the first one again
        assertEquals(0, dots.getSelection());
        assertEquals(1, pager.getCurrentItem());
        swipe(pager, -1);
        assertEquals(1, dots.getSelection());

        // After the carousel, the test checks that the login button swaps in the form fragment and
        // that the back row restores the intro fragment.
        activity.findViewById(R.id.btn_login).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginRegisterFragment);
        activity.findViewById(R.id.ll_back).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof IntroFragment);
    }

    @Test
    public void validLoginReachesMainActivityWithTheUserStored() {
        // Made a subscriber before the login, so the user that the login stores already carries
        // SVOD.
        makeSubscriber(SUBSCRIBER);
        RegisterLoginActivity activity = openForm(R.id.btn_login);
        submit(activity, SUBSCRIBER, SUBSCRIBER_PASSWORD);

        Intent next = waitForStart(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The user is looked up under the id that the activity's web client holds after the login.
        User user = UserRepository.getInstance(activity).getUser(activity.webClient.getUserId());
        assertNotNull(user);
        assertTrue(user.isAccountValidSVOD());
        // the tokens are kept encrypted, not as the server sent them
        String stored = activity.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, 0)
                .getString("authToken_v5", null);
        assertNotNull(stored);
        assertTrue(!stored.contains("."));
    }

    @Test
    public void emptyEmailOrPasswordIsRefusedBeforeAnyRequest() {
        RegisterLoginActivity activity = openForm(R.id.btn_login);
        // An empty address is refused on the spot, so its error can be read without idling the
        // looper.
        submit(activity, "", SUBSCRIBER_PASSWORD);
        TextView userError = activity.findViewById(R.id.tv_error_user);
        assertEquals(activity.getString(R.string.error_login_empty), userError.getText().toString());
        submit(activity, SUBSCRIBER, "");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        TextView passwordError = activity.findViewById(R.id.tv_error_password);
        assertEquals(View.VISIBLE, passwordError.getVisibility());
        assertEquals(activity.getString(R.string.error_password_empty), passwordError.getText().toString());
        // the first try showed the empty-email error; it is gone once an address is given
        assertEquals(View.GONE, userError.getVisibility());
        // no progress dialog: the token request was never sent
        assertNull(ShadowDialog.getLatestDialog());
        // An empty refreshTokens object shows that no token request reached the server during
        // either try.
        assertTrue(StandInServerProcess.state().contains("\"refreshTokens\":{}"));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() {
        RegisterLoginActivity activity = openForm(R.id.btn_login);
        submit(activity, SUBSCRIBER, "Wrong-password-1");

        TextView userError = activity.findViewById(R.id.tv_error_user);
        waitFor("the login error", () -> userError.getVisibility() == View.VISIBLE);
        String fail = activity.getString(R.string.error_login_fail);
        assertEquals(fail, userError.getText().toString());
        assertEquals(fail, ((TextView) activity.findViewById(R.id.tv_error_password)).getText().toString());
        // A failed login starts nothing and leaves the client signed out.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!activity.webClient.isLoggedIn());
    }

    @Test
    public void repeatedWrongPasswordsLockTheAccountAndShowTheLockedOutDialog() {
        RegisterLoginActivity activity = openForm(R.id.btn_login);
        TextView userError = activity.findViewById(R.id.tv_error_user);
        for (int i = 0; i < 5; i++) {  // the stand-in locks for 15 min after 5 failures
            submit(activity, SUBSCRIBER, "Wrong-password-" + i);
            waitFor("the login error", () -> userError.getVisibility() == View.VISIBLE);
            // Each error is hidden again, so the next wait needs a fresh show and is not met at
            // once by the one before.
            userError.setVisibility(View.GONE);
        }
        // now even the right password meets the lockout
        submit(activity, SUBSCRIBER, SUBSCRIBER_PASSWORD);
        // Both conditions are needed: the dialog must be an AlertDialog and it must be showing,
        // since a dialog that is created but not shown would pass the type check alone.
        waitFor("the locked-out dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.locked_out_text), message.getText().toString());
        // The lockout comes as a dialog only; the inline error stays hidden.
        assertEquals(View.GONE, userError.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void registrationRulesRefuseABadAddressOrPasswordBeforeAnyRequest() {
        RegisterLoginActivity activity = openForm(R.id.btn_register);
        TextView userError = activity.findViewById(R.id.tv_error_user);
        TextView passwordError = activity.findViewById(R.id.tv_error_password);

        // The address has no valid form and the password is too short. The length message is
        // formatted with 6 and 100 as the app's bounds.
        submit(activity, "not-an-address", "abc");
        assertEquals(activity.getString(R.string.register_email_bad_format), userError.getText().toString());
        assertEquals(String.format(activity.getString(R.string.register_password_error_length), 6, 100),
                passwordError.getText().toString());

        // The address is now valid, so its error goes, but the password contains the address and
        // is refused for that.
        submit(activity, "viewer@standin.net", "xviewer@standin.net1");
        assertEquals(View.GONE, userError.getVisibility());
        assertEquals(activity.getString(R.string.register_password_same_user), passwordError.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        // The server state never mentions the domain, so neither try sent a registration.
        assertTrue(!StandInServerProcess.state().contains("standin.net"));
    }

    @Test
    public void registeringANewAddressLogsInAndOpensThePlanPicker() {
        RegisterLoginActivity activity = openForm(R.id.btn_register);
        // A successful registration signs the user in and shows the plan picker instead of
        // starting MainActivity.
        submit(activity, "new.viewer@standin.net", "NewViewer42");

        waitFor("the plan picker", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof ChoosePlanFragment);
        User user = UserRepository.getInstance(activity).getUser(activity.webClient.getUserId());
        assertNotNull(user);
        assertTrue(user.isTrialAvailable());
        assertTrue(StandInServerProcess.state().contains("new.viewer@standin.net"));
    }

    @Test
    public void aSecondRegistrationOfTheSameAddressShowsTheFailure() {
        RegisterLoginActivity activity = openForm(R.id.btn_register);
        AtomicReference<RegisterMinimalResult> first = new AtomicReference<>();
        // The first registration goes straight through the web client. An AtomicReference carries
        // the callback's result out of the lambda so that waitFor can poll it.
        activity.webClient.registerAccount("twice@standin.net", "Twice42pw", (code, message, result) -> first.set(result));
        waitFor("the first registration", () -> first.get() != null);
        assertEquals(RegisterResult.OK, first.get().getStatus());

        submit(activity, "twice@standin.net", "Another42pw");

        waitFor("the failure dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message is the app's error text followed by " (" and then the server's detail, which
        // must mention the address already being registered.
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.register_message_error) + " ("));
        assertTrue(message.getText().toString().contains("already registered"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginRegisterFragment);
        assertTrue(!activity.webClient.isLoggedIn());
    }

    /** Logs in through the form and opens MainActivity from the intent the login started. */
    private static MainActivity logInToMain(String user, String password) {
        RegisterLoginActivity activity = openForm(R.id.btn_login);
        submit(activity, user, password);
        Intent next = waitForStart(activity);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static void drawer(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the activity's listener directly with the menu item, with no drawer animation,
        // then idles so the started intent is recorded.
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void typeCoupon(Activity activity, String code) {
        // Splits the code on "-" and fills the five fields in order. A code with fewer than five
        // parts throws, and any part after the fifth is ignored.
        String[] parts = code.split("-");
        int[] ids = {R.id.txt_coupon_1, R.id.txt_coupon_2, R.id.txt_coupon_3, R.id.txt_coupon_4, R.id.txt_coupon_5};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) activity.findViewById(ids[i])).setText(parts[i]);
        }
        View apply = activity.findViewById(R.id.btn_coupon);
        assertTrue(apply.isEnabled());
        apply.performClick();
    }

    @Test
    public void aCouponTheServerKnowsIsAcceptedAndAnUnknownOneRefused() {
        addCoupon("CRD-100001-200002-300003-400004", 2, "\"credits\":5");
        MainActivity main = logInToMain(FREE_USER, FREE_USER_PASSWORD);
        drawer(main, R.id.CouponCode);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), intent.getComponent().getClassName());
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, intent).setup().get();

        // Typed in lower case; the state then lists the redeemed code in upper case, so the
        // lower-case entry still matches the known coupon.
        typeCoupon(subscribe, "crd-100001-200002-300003-400004");
        TextView success = subscribe.findViewById(R.id.txt_success_coupon);
        waitFor("the coupon answer", () -> success.getVisibility() == View.VISIBLE);
        assertEquals(subscribe.getString(R.string.message_coupon_credits), success.getText().toString());
        assertTrue(StandInServerProcess.state().contains("\"redeemedCoupons\":[\"CRD-100001-200002-300003-400004\"]"));

        // An unknown code shows the invalid message and hides the success text from the accepted
        // coupon before it.
        typeCoupon(subscribe, "ZZZ-100001-200002-300003-400004");
        TextView error = subscribe.findViewById(R.id.txt_error_coupon);
        waitFor("the coupon answer", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(subscribe.getString(R.string.message_coupon_invalid), error.getText().toString());
        assertEquals(View.GONE, success.getVisibility());
    }

    @Test
    public void anSvodCouponFromTheMenuRefreshesTheUserAndReopensTheHome() {
        addCoupon("SVD-100001-200002-300003-400004", 5, "\"svodDays\":30");
        MainActivity main = logInToMain(FREE_USER, FREE_USER_PASSWORD);
        drawer(main, R.id.CouponCode);
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        typeCoupon(subscribe, "SVD-100001-200002-300003-400004");
        // An SVOD coupon ends by starting MainActivity again, and that intent must carry the
        // episode list extra, under the key as it stands.
        Intent next = waitForStart(subscribe);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("lastestEpisodeList"));
        assertEquals(subscribe.getString(R.string.message_coupon_welcome), ShadowToast.getTextOfLatestToast());
        assertTrue(UserRepository.getInstance(subscribe).getCurrentUser().isAccountValidSVOD());
    }

    @Test
    public void loggingOutClearsTheTokensAndOpensRegisterLoginActivity() {
        MainActivity main = logInToMain(SUBSCRIBER, SUBSCRIBER_PASSWORD);
        // The id is read before the logout, which clears it, so the repository can still be
        // queried for that user afterwards.
        String userId = main.webClient.getUserId();
        // the login registered the device for push messages
        waitFor("the push registration", () -> StandInServerProcess.state().contains(ShadowFirebaseMessaging.TOKEN));
        drawer(main, R.id.Deco);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The logout must empty the whole token preferences file, not just remove the token key.
        assertTrue(main.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, 0).getAll().isEmpty());
        assertNull(UserRepository.getInstance(main).getUser(userId));
        // Unregistration is asynchronous, so the test polls until the push token has left the
        // server state.
        waitFor("the push unregistration", () -> !StandInServerProcess.state().contains(ShadowFirebaseMessaging.TOKEN));
    }

    @Test
    public void legacyLandingPageSignsInThroughLoginActivity() {
        // The free user is set up as a buyer with the two given values before the legacy screens
        // open.
        makeBuyer(FREE_USER, 401, 402);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // A RoboMenuItem feeds the sign-in action straight to the options handler, with no menu
        // inflation.
        intro.onOptionsItemSelected(new RoboMenuItem(R.id.action_sign_in));
        Intent intent = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.txt_user)).setText(FREE_USER);
        ((TextView) login.findViewById(R.id.txt_password)).setText(FREE_USER_PASSWORD);
        login.findViewById(R.id.btn_connection).performClick();
        Intent next = waitForStart(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The legacy login path starts MainActivity with a collectionList extra, which differs
        // from the extra used on the coupon path.
        assertTrue(next.hasExtra("collectionList"));
    }
}
