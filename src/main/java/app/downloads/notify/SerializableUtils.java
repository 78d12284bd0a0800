/*
 * Converts objects to and from JSON bytes with Gson, using the platform default charset both ways;
 * any failure is logged and returns null instead of throwing.
 */
package app.downloads.notify;

import android.util.Log;

import com.google.gson.Gson;

public class SerializableUtils {
    private static String TAG = "AppSerializable";

    /**
     * Callers have to check for null, which also covers malformed JSON or a type mismatch.
     */
    public static <T> T fromByteArrayJson(byte[] data, Class<T> typeOfT) {
        try {
            return new Gson().fromJson(new String(data), typeOfT);
        } catch (Exception e) {
            Log.e(TAG, "Failed to deserialize obj.");
            e.printStackTrace();
            return null;
        }
    }

    public static <T> byte[] toByteArrayJson(T obj) {
        try {
            return new Gson().toJson(obj).getBytes();
        } catch (Exception e) {
            Log.e(TAG, "Failed to serialize obj.");
            e.printStackTrace();
            return null;
        }
    }
}
