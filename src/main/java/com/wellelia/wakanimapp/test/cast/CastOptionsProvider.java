package com.wellelia.wakanimapp.test.cast;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;
import com.wellelia.wakanimapp.test.cast.expandedcontrols.ExpandedCustomControlsActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Provides Cast options for an app to interact with the CastSession
 */
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        List<String> buttonActions = Arrays.asList("com.google.android.gms.cast.framework.action.DISCONNECT",
                "com.google.android.gms.cast.framework.action.REWIND",
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.FORWARD",
                "com.google.android.gms.cast.framework.action.SKIP_PREV",
                "com.google.android.gms.cast.framework.action.SKIP_NEXT",
                "com.google.android.gms.cast.framework.action.STOP_CASTING");
        // Indices into buttonActions for the compact notification view. STOP_CASTING at index 6 is
        // not included.
        int[] compatButtonActionsIndices = new int[]{0, 1, 2, 3, 4, 5};
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .b(buttonActions, compatButtonActionsIndices)
                .c(ExpandedCustomControlsActivity.class.getName())
                .a();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .c(new ImagePickerImpl())
                .d(notificationOptions)
                .b(ExpandedCustomControlsActivity.class.getName())
                .a();

        LaunchOptions launchOptions = new LaunchOptions.Builder()
                .b(Locale.getDefault())
                .c(false)
                .a();

        return new CastOptions.Builder()
                .c(true)
                .e("YOUR_CAST_APP_ID")
                .b(mediaOptions)
                .d(launchOptions)
                .a();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers beyond the default Cast one.
        return null;
    }

    /**
     * Chooses which metadata image to show. There is no image when the metadata is null or m0() is
     * false. With one image, or when type is 0, the first is used; otherwise the second. For
     * example, 3 images with type 2 give images[1].
     */
    private static class ImagePickerImpl extends ImagePicker {
        @Override
        public WebImage a(MediaMetadata mediaMetadata, int type) {
            if ((mediaMetadata == null) || !mediaMetadata.m0()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.i0();
            int index = (images.size() == 1 || type == 0)
                    ? 0 : 1;
            // Assumes i0() holds at least one image whenever m0() is true.
            return images.get(index);
        }
    }
}
