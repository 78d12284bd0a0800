package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;

import data.UserRepository;

/** The rules of the shared helpers that routing, storage and parsing rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlineFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isOnline(app));
        assertTrue(NetworkUtils.isNetworkAvailable(app));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkUtils.isOnline(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(app));
    }

    @Test
    public void storedUserSurvivesANewRepositoryAndKeepsItsSubscriptionState() {
        Date inAMonth = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        User subscriber = new User("u-1", null, 1, true, inAMonth, "Ann", "enc", "encRefresh", "2024-01-01",
                false, false, false, "s", false);
        User lapsed = new User("u-2", null, 1, true, new Date(0), "Bob", "enc", "encRefresh", "2024-01-01",
                false, true, false, "s", false);
        UserRepository.getInstance(app).saveUser(subscriber);
        UserRepository.getInstance(app).saveUser(lapsed);

        // what Splash reads offline, from the preferences written above
        User current = UserRepository.getInstance(app).getCurrentUser();
        assertEquals("u-2", current.getUserId());
        assertFalse(current.isAccountValidSVOD());
        assertTrue(current.userHasBought());
        assertTrue(UserRepository.getInstance(app).getUser("u-1").isAccountValidSVOD());
        assertNull(UserRepository.getInstance(app).getUser("nobody"));

        UserRepository.getInstance(app).clear();
        assertNull(UserRepository.getInstance(app).getCurrentUser());
    }

    @Test
    public void serverDatesAreReadAndWrittenInUtc() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
        Date date = gson.fromJson("\"2024-03-05T10:20:30\"", Date.class);
        assertEquals(1709634030000L, date.getTime());
        assertEquals("\"2024-03-05T10:20:30\"", gson.toJson(date));
        // fractional seconds and an explicit zone, as some answers carry them
        assertEquals(1709634030500L, gson.fromJson("\"2024-03-05T10:20:30.5Z\"", Date.class).getTime());
        assertEquals(1709634030000L, gson.fromJson("\"2024-03-05T12:20:30+02:00\"", Date.class).getTime());
    }
}
