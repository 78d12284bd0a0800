/*
 * Host stand-in, not app code: a phone has Google Play services' cast framework (the module behind
 * CastContext, which finds cast devices and talks to them) and a cast device on its network; the
 * Robolectric device has neither (CastContext.getSharedInstance throws: the module can't load).
 * These shadows of the framework's classes stand in for both, with only the members the app calls:
 * - CastContext.getSharedInstance: one context per application (each test has a new one), made
 *   from the CastOptions of the OptionsProvider the manifest names (OPTIONS_PROVIDER_CLASS_NAME),
 *   as the framework does, with its check of the receiver application id; it gives those options
 *   (the show page's mini controller reads them) and the route selector of that id (what
 *   CastButtonFactory gives the cast button). Its SessionManager keeps the session and cast state
 *   listeners.
 * - One cast device: ShadowSessionManager.selectReceiver() is what choosing the device in the cast
 *   button's list does on a phone: a CastSession starts on it and, on the main thread, cast state
 *   listeners hear CONNECTING then CONNECTED and session listeners onSessionStarting then
 *   onSessionStarted; the session is then connected and current. The session is the library's own
 *   CastSession (Robolectric can't rewrite its constructor to shadow it), answering for the device.
 * - The session's RemoteMediaClient: on queueLoad, as a receiver does, it numbers the queue's items
 *   and answers with a status of that queue (its start item playing from the position) to the
 *   listeners the client holds. The library's mini controller adds and removes its listeners and
 *   reads that status; before a queue there is none (no media session). It holds no media of its
 *   own, so the position never moves. A test reads the queue, start index and position from it.
 * The cast button itself stays hidden: MediaRouter shows it only for a route of a media route
 * provider, which this stand-in leaves out (the button is the app's own code, unchanged).
 * Installed for the start and the tests through robolectric.properties (shadows=...).
 */
package standin.host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(CastContext.class)
public class ShadowCastContext {

    private static CastContext shared;
    private static Context sharedFor;

    private ShadowSessionManager sessions;
    private SessionManager sessionManager;

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (shared == null || sharedFor != app) {
            CastOptions options;
            try {
                String provider = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
                options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(app);
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
            CastContext created = Shadow.newInstanceOf(CastContext.class);
            ShadowCastContext shadow = Shadow.extract(created);
            shadow.sessionManager = Shadow.newInstanceOf(SessionManager.class);
            shadow.sessions = Shadow.extract(shadow.sessionManager);
            shadow.sessions.context = app;
            shadow.sessions.options = options;
            // As the framework's cast session provider does: an invalid receiver id throws here.
            shadow.sessions.category = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
            shared = created;
            sharedFor = app;
        }
        return shared;
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }

    @Implementation
    protected CastOptions getCastOptions() {
        return sessions.options;
    }

    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder().addControlCategory(sessions.category).build();
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
        sessions.castStateListeners.add(listener);
    }

    @Implementation
    protected void removeCastStateListener(CastStateListener listener) {
        sessions.castStateListeners.remove(listener);
    }

    @Implements(SessionManager.class)
    public static class ShadowSessionManager {
        private final List<SessionManagerListener> listeners = new ArrayList<>();
        private final List<CastStateListener> castStateListeners = new ArrayList<>();
        private Context context;
        private CastOptions options;
        private String category;
        private CastSession current;

        /** Choosing the stand-in cast device in the cast button's list: a session starts on it. */
        public void selectReceiver() {
            ReceiverSession session = new ReceiverSession(context, category, options);
            current = session;
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                castStateListeners.forEach(l -> l.onCastStateChanged(CastState.CONNECTING));
                new ArrayList<>(listeners).forEach(l -> l.onSessionStarting(session));
            });
            main.post(() -> {
                session.connected = true;
                castStateListeners.forEach(l -> l.onCastStateChanged(CastState.CONNECTED));
                new ArrayList<>(listeners).forEach(l -> l.onSessionStarted(session, session.receiverSessionId));
            });
        }

        // Every session here is a CastSession, so each listener hears every session.
        @Implementation
        protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
            listeners.add(listener);
        }

        @Implementation
        protected void removeSessionManagerListener(SessionManagerListener listener, Class sessionClass) {
            listeners.remove(listener);
        }

        @Implementation
        protected CastSession getCurrentCastSession() {
            return current;
        }
    }

    /**
     * A session on the stand-in device. The library's own CastSession, whose links to Play services
     * stay empty here; it is connected once started and its media client is the stand-in's.
     */
    private static final class ReceiverSession extends CastSession {
        private final RemoteMediaClient client = Shadow.newInstanceOf(RemoteMediaClient.class);
        private final String receiverSessionId = UUID.randomUUID().toString();
        private boolean connected;

        ReceiverSession(Context context, String category, CastOptions options) {
            super(context, category, UUID.randomUUID().toString(), options, null);
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public RemoteMediaClient getRemoteMediaClient() {
            return client;
        }
    }

    @Implements(RemoteMediaClient.class)
    public static class ShadowRemoteMediaClient {
        private final List<RemoteMediaClient.Listener> listeners = new ArrayList<>();
        private final Map<RemoteMediaClient.ProgressListener, Long> progressListeners = new HashMap<>();
        private MediaStatus status;

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex,
                int repeatMode, long playPosition, JSONObject customData) {
            if (items == null || items.length == 0 || startIndex < 0 || startIndex >= items.length) {
                throw new IllegalArgumentException("Invalid queue or start index.");
            }
            // the receiver numbers the queue's items from 1 and answers with its status: the start item, at the position
            List<MediaQueueItem> numbered = new ArrayList<>();
            for (int i = 0; i < items.length; i++) {
                numbered.add(new MediaQueueItem.Builder(items[i]).setItemId(i + 1).build());
            }
            MediaStatus loaded = new MediaStatus.Builder().setMediaSessionId(1).setQueueItems(numbered)
                    .setCurrentItemId(startIndex + 1).setMediaInfo(items[startIndex].getMedia())
                    .setQueueRepeatMode(repeatMode).setStreamPosition(playPosition).setPlaybackRate(1)
                    .setPlayerState(MediaStatus.PLAYER_STATE_PLAYING).build();
            new Handler(Looper.getMainLooper()).post(() -> {
                status = loaded;
                for (RemoteMediaClient.Listener l : new ArrayList<>(listeners)) {
                    l.onStatusUpdated();
                    l.onMetadataUpdated();
                    l.onQueueStatusUpdated();
                }
                progressListeners.keySet().forEach(l -> l.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration()));
            });
            return PendingResults.immediatePendingResult(new RemoteMediaClient.MediaChannelResult() {
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }

                public JSONObject getCustomData() {
                    return null;
                }

                public MediaError getMediaError() {
                    return null;
                }
            });
        }

        @Implementation
        protected void addListener(RemoteMediaClient.Listener listener) {
            listeners.add(listener);
        }

        @Implementation
        protected void removeListener(RemoteMediaClient.Listener listener) {
            listeners.remove(listener);
        }

        @Implementation
        protected boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long periodMs) {
            progressListeners.put(listener, periodMs);
            return true;
        }

        @Implementation
        protected void removeProgressListener(RemoteMediaClient.ProgressListener listener) {
            progressListeners.remove(listener);
        }

        /** Null until a queue is loaded: no media session, nothing playing. */
        @Implementation
        protected MediaStatus getMediaStatus() {
            return status;
        }

        @Implementation
        protected MediaInfo getMediaInfo() {
            return status == null ? null : status.getMediaInfo();
        }

        // The stand-in device plays nothing, so the position stays where the queue started.
        @Implementation
        protected long getApproximateStreamPosition() {
            return status == null ? 0 : status.getStreamPosition();
        }

        @Implementation
        protected long getStreamDuration() {
            return status == null || status.getMediaInfo() == null ? 0 : status.getMediaInfo().getStreamDuration();
        }

        /** The queue the receiver was last given (as it numbered it), null before any. */
        public MediaQueueItem[] queue() {
            return status == null ? null : status.getQueueItems().toArray(new MediaQueueItem[0]);
        }

        public int startIndex() {
            return status.getIndexById(status.getCurrentItemId());
        }

        public long position() {
            return status.getStreamPosition();
        }
    }
}
