/*
 * Host stand-in, not app code: on a phone the Firebase sessions library binds to its own
 * SessionLifecycleService (merged into the app's manifest by the build tools). The Robolectric
 * device has no such service, and its default bind answers with a null binder, on which the
 * library's background thread throws; Crashlytics' handler then ends the JVM. This shadow leaves
 * the service unbound, so the library keeps its lifecycle events to itself.
 * Installed through robolectric.properties (shadows=...).
 */
package standin.host;

import android.content.ServiceConnection;
import android.os.Messenger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.firebase.sessions.SessionLifecycleServiceBinderImpl")
public class ShadowSessionLifecycleServiceBinder {

    @Implementation
    public void bindToService(Messenger callback, ServiceConnection serviceConnection) {
        // no service to bind to on this device
    }
}
