/*
 * Host stand-in, not app code: a phone has a Widevine content decryption module behind
 * android.media.MediaDrm; the Robolectric device has none (its native calls answer nothing). This
 * shadow gives the device what a phone's module does before any licence exists: it supports
 * Widevine, opens sessions and writes key requests, which the app posts to its licence server.
 * It holds no keys and grants nothing: keys only ever come from a licence answer. Installed through
 * robolectric.properties (shadows=...).
 */
package standin.host;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {

    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final AtomicInteger SESSIONS = new AtomicInteger();

    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int securityLevel) {
        ByteBuffer b = ByteBuffer.wrap(uuid);
        return WIDEVINE.equals(new UUID(b.getLong(), b.getLong()));
    }

    @Implementation
    protected byte[] openSessionNative(int securityLevel) {
        return ("session-" + SESSIONS.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
    }

    /** The key request a module writes: here the content's init data, labelled, for the licence server. */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        byte[] label = ("standin-key-request type=" + keyType + " ").getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[label.length + (init == null ? 0 : init.length)];
        System.arraycopy(label, 0, data, 0, label.length);
        if (init != null) {
            System.arraycopy(init, 0, data, label.length, init.length);
        }
        ReflectionHelpers.setField(request, "mData", data);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", 0);
        return request;
    }
}
