/*
 * Stand-in for the app's REST server, written from the client's calls: access tokens. They are
 * JWT-shaped (base64url header.payload.signature, HMAC-SHA256 with a key of this run) and their
 * payload's "sub" is the user id, which the client reads as its current user id. Refresh tokens
 * are opaque and kept in the store's state.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Tokens {

    static final long ACCESS_SECONDS = 3600;
    static final String SCOPE = "email openid profile offline_access read";

    private byte[] key;

    /** A new signing key: every access token issued before stops being valid. */
    void rotate() {
        key = new byte[32];
        Store.RANDOM.nextBytes(key);
    }

    String issue(String userId) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", userId);
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + ACCESS_SECONDS);
        payload.addProperty("scope", SCOPE);
        payload.addProperty("jti", Store.hex(8));
        String signed = b64(header.toString().getBytes(StandardCharsets.UTF_8)) + "." + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + b64(sign(signed));
    }

    /** The user id of a valid, unexpired token, else null. */
    String verify(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] sig = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(sig, sign(parts[0] + "." + parts[1]))) {
                return null;
            }
            JsonObject payload = Req.GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
            if (payload.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
                return null;
            }
            return payload.get("sub").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
