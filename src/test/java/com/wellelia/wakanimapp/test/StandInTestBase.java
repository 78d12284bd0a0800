package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.host.AndroidKeyStoreProvider;
import standin.host.ShadowBillingClient;
import standin.host.StandInServerProcess;

/**
 * Tests that reach the stand-in server: the server runs (once per JVM) and is put back to its seed
 * before each test; the device gets the key store a phone has and a billing stand-in with no armed
 * purchase. The seed holds no paid state: a test that needs it sets it with the helpers below.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    public static final String SUBSCRIBER = "subscriber@standin.example";
    public static final String SUBSCRIBER_PASSWORD = "Subscriber123";
    public static final String FREE_USER = "free@standin.example";
    public static final String FREE_USER_PASSWORD = "FreeViewer123";

    @BeforeClass
    public static void startStandInServer() {
        StandInServerProcess.start();
    }

    @Before
    public void resetHost() {
        StandInServerProcess.reset();
        ShadowBillingClient.reset();
        AndroidKeyStoreProvider.install();
        // A phone creates the manifest's content providers at start; Robolectric does not (Picasso.get() needs this one).
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        newProcess();
    }

    /**
     * Each test is a new process on a phone, but Robolectric keeps static fields between tests: the
     * downloader's singleton, kept by the first test's app, is built anew for this test's app.
     */
    private static void newProcess() {
        try {
            Field context = WakaDownloader.class.getDeclaredField("appContext");
            context.setAccessible(true);
            if (context.get(null) == RuntimeEnvironment.getApplication()) {
                return;
            }
            context.set(null, RuntimeEnvironment.getApplication());
            Field instance = Class.forName(WakaDownloader.class.getName() + "$InstanceHolder").getDeclaredField("instance");
            Constructor<WakaDownloader> constructor = WakaDownloader.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            instance.setAccessible(true);
            instance.set(null, constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes the user a subscriber at the server (SVOD until 2099). */
    public static void makeSubscriber(String user) {
        StandInServerProcess.post("/__standin/user?user=" + user, "{\"svodEndDateUtc\":\"2099-12-31T00:00:00\",\"accountType\":1}");
    }

    /** Makes the user the owner of these episodes at the server. */
    public static void makeBuyer(String user, int... episodes) {
        StandInServerProcess.post("/__standin/user?user=" + user, "{\"boughtEpisodes\":" + Arrays.toString(episodes) + "}");
    }

    /** Adds a valid coupon at the server: type 2 (credits), 3 (show) or 5 (SVOD), with its grant, e.g. "\"credits\":5". */
    public static void addCoupon(String code, int type, String grant) {
        StandInServerProcess.post("/__standin/coupons", "[{\"code\":\"" + code + "\",\"type\":" + type + "," + grant + ",\"usesLeft\":1}]");
    }

    /** Runs the main looper until the condition holds (the client's answers arrive on it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the app's own client (token request, then the user record), as a login does. */
    public static WelleliaWebClient signIn(Activity activity, String email, String password) {
        WelleliaWebClient client = new WelleliaWebClient(activity);
        AtomicReference<ResultCode> login = new AtomicReference<>();
        client.loginPassword(email, password, (status, message, body) -> login.set(status));
        waitFor("the token answer", () -> login.get() != null);
        assertEquals(ResultCode.OK, login.get());
        AtomicReference<ResultCode> user = new AtomicReference<>();
        client.refreshUserData((status, message, body) -> user.set(status));
        waitFor("the user record", () -> user.get() != null);
        assertEquals(ResultCode.OK, user.get());
        return client;
    }

    /** Measures and lays the view out on a 1080 x 1920 screen, as a drawn frame does. */
    public static <T extends View> T layout(T v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        return v;
    }

    /** A finger drag from fromY to toY over the view, as a user scrolls or pulls it. */
    public static void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        int x = view.getWidth() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
