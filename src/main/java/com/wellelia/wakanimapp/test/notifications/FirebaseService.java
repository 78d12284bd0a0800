/*
 * Receives Firebase Cloud Messaging messages and shows each one as a system notification.
 * onMessageReceived reads the title, body, link, priority, type and image either from the
 * notification payload or from the data map. It passes them to showNotification, which builds the
 * tap intent, priority, channel and id. When an image URL is present, the large icon is fetched
 * synchronously by loadBitmap. The channels come from the static createNotificationChannels, and
 * the type a message carries is used as the channel id, so it should match one of the ids listed
 * in getChannelSpecs.
 */
package com.wellelia.wakanimapp.test.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.notifications.NotificationChannelSpec;
import app.notifications.IdGenerator;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.wellelia.wakanimapp.test.DeepLinksActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import wakanimapp.wakanimapp.R;

public class FirebaseService extends FirebaseMessagingService {
    /**
     * Fetched again on every showNotification call; nothing else reads it.
     */
    private NotificationManager notificationManager;

    // region - Push notification -

    /**
     * Creates the notification channels.
     */
    public static void createNotificationChannels(Context context) {
        // Notification channels exist only from Android 8.0 (API 26). On older versions the
        // channel id set on the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (NotificationChannelSpec channelSpec : getChannelSpecs(context)) {
                // Every channel is created with high importance.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelSpec.getId(), channelSpec.getName(), importance);
                notificationChannel.setDescription(channelSpec.getDescription());
                notificationChannel.setShowBadge(true);
                
                // Register the channel with the system.
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                // Creating a channel whose id already exists is allowed. The system keeps any
                // importance the user has changed.
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
    
    public static ArrayList<NotificationChannelSpec> getChannelSpecs(Context context) {
        ArrayList<NotificationChannelSpec> channelSpecs = new ArrayList<>();
        // Each spec uses one string resource for both its name and its description. The first
        // argument is the id that a message type must equal.
        channelSpecs.add(new NotificationChannelSpec("general", context.getString(R.string.notif_channel_general), context.getString(R.string.notif_channel_general)));
        channelSpecs.add(new NotificationChannelSpec("media", context.getString(R.string.notif_channel_media), context.getString(R.string.notif_channel_media)));
        channelSpecs.add(new NotificationChannelSpec("news", context.getString(R.string.notif_channel_news), context.getString(R.string.notif_channel_news)));
        channelSpecs.add(new NotificationChannelSpec("watchlist", context.getString(R.string.notif_channel_watchlist), context.getString(R.string.notif_channel_watchlist)));
        channelSpecs.add(new NotificationChannelSpec("recommandation", context.getString(R.string.notif_channel_recommandation), context.getString(R.string.notif_channel_recommandation)));
        channelSpecs.add(new NotificationChannelSpec("comments", context.getString(R.string.notif_channel_comments), context.getString(R.string.notif_channel_comments)));
        return channelSpecs;
    }

    private void showNotification(String title, String body, String strUrl, String strPriority, String strType, String strImg) {
        Intent intent = null;
        if (strUrl != null) {
            if (strUrl.contains("http://") || strUrl.contains("https://")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(strUrl));
            } else {
                intent = new Intent(this, DeepLinksActivity.class);
                intent.putExtra("uriDeepLink", strUrl);
                // With CLEAR_TOP and SINGLE_TOP, an existing DeepLinksActivity receives the new
                // intent instead of being stacked again.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        } else {
            // Dans le cas où l'url est nulle.
            intent = new Intent(this, DeepLinksActivity.class);
            // No extra is attached, so the activity opens without a link.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A distinct request code gives each notification its own PendingIntent.
        // FLAG_UPDATE_CURRENT makes it carry this link's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, IdGenerator.nextId(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // strType may still be null here; the channel id is set again after the type has been
        // defaulted.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, strType)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_download_notif) // smallIcon is monochrome (white)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(title)
                        .bigText(body));

        // largeIcon is colored
        if(null != strImg && false == strImg.isEmpty())
            notificationBuilder.setLargeIcon(loadBitmap(strImg));

        // Priority mapping: null or "default" gives DEFAULT, "low" gives LOW, "high" gives MAX,
        // and any other value gives DEFAULT. Priority affects only devices below Android 8.0.
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorSecondary))
                .setOngoing(false)
                .setShowWhen(false)
                .setAutoCancel(true)
                .setPriority(((null == strPriority)
                        || (strPriority.equals("default"))) ? NotificationCompat.PRIORITY_DEFAULT :
                        ((strPriority.equals("low")) ? NotificationCompat.PRIORITY_LOW :
                                (strPriority.equals("high")) ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT))
                .setContentIntent(contentIntent);


        // Donner un identifiant
        // general = 22
        // media = 33
        // watchlist = 44
        if(null == strType)
            strType = "general";
        // The id is a type prefix followed by the next IdGenerator value. For example, "media"
        // with 5 gives "335", which is 335; "news" and unknown types take the prefix 22.
        int notificationId = Integer.parseInt((   ((    strType.equals("media"))                ? "33":
                (((strType.equals("watchlist"))    ? "44":"22"))) + String.valueOf(IdGenerator.nextId())));


        // VERSION ANDROID 8
        notificationBuilder.setChannelId(strType);

        // Auto-cancel removes the notification once the user taps it.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Handle notification received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // These defaults survive only for notification-payload messages. Data messages overwrite
        // every field with map values, which are null when a key is absent.
        String strBody = "";
        String strUrl = null;
        String strTitle = "";
        String strPriority = "low";
        String strType = "general";
        String strImg = null;

        // A notification payload takes precedence, and its data map is not read. Such messages
        // therefore always use the type "general", the priority "low" and no image.
        if(remoteMessage.getNotification() != null) {
            strBody = remoteMessage.getNotification().getBody();
            strUrl = remoteMessage.getNotification().getLink() != null ? remoteMessage.getNotification().getLink().toString() : null;
            strTitle = remoteMessage.getNotification().getTitle();
        }
        else {
            strBody = remoteMessage.getData().get("body");
            // A missing "type" is later replaced by "general". A missing "priority" maps to the
            // default priority.
            strType = remoteMessage.getData().get("type");
            strTitle = remoteMessage.getData().get("title");
            strUrl = remoteMessage.getData().get("link");
            strPriority = remoteMessage.getData().get("priority");
            strImg = remoteMessage.getData().get("img");
        }

        this.showNotification(strTitle, strBody, strUrl, strPriority, strType, strImg);
    }

    /**
     * Load Bitmap for Notification
     */
    public Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            // The download blocks the calling thread until the image arrives or fails.
            URL aURL = new URL(url);
            conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image.
            bm = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            // On failure the method returns null, and the notification is shown without a large
            // icon.
            e.printStackTrace();
        } finally {
            // The stream is closed and the connection dropped whether or not the download
            // succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bm;
    }

    // endregion
}
