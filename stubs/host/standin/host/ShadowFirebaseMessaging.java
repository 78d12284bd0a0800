/*
 * Host stand-in, not app code: on a phone Firebase Cloud Messaging hands the app its device's
 * registration token (through Play services and Google's servers); the Robolectric device reaches
 * neither, so getToken fails there. This shadow answers with a fixed token for the device, as FCM
 * does once a device is registered.
 * Installed for the start and the tests through robolectric.properties (shadows=...).
 */
package standin.host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {

    /** The registration token of the Robolectric device. */
    public static final String TOKEN = "standin-device-fcm-token";

    @Implementation
    public Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
