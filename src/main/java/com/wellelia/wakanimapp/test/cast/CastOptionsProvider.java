package com.wellelia.wakanimapp.test.cast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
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
                .setActions(buttonActions, compatButtonActionsIndices)
                .setTargetActivityClassName(ExpandedCustomControlsActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new ImagePickerImpl())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedCustomControlsActivity.class.getName())
                .build();

        LaunchOptions launchOptions = new LaunchOptions.Builder()
                .setLocale(Locale.getDefault())
                .setRelaunchIfRunning(false)
                .build();

        return new CastOptions.Builder()
                .setEnableReconnectionService(true)
                // The placeholder "YOUR_CAST_APP_ID" is no receiver id (the framework rejects it): the
                // default media receiver stands in until the app's own receiver id is set here.
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(mediaOptions)
                .setLaunchOptions(launchOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers beyond the default Cast one.
        return null;
    }

    /**
     * Chooses which metadata image to show. There is no image when the metadata is null or hasImages() is
     * false. With one image, or when type is 0, the first is used; otherwise the second. For
     * example, 3 images with type 2 give images[1].
     */
    private static class ImagePickerImpl extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {
            if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();
            int index = (images.size() == 1 || type == 0)
                    ? 0 : 1;
            // Assumes getImages() holds at least one image whenever hasImages() is true.
            return images.get(index);
        }
    }
}
