package com.wellelia.wakanimapp.common.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A notification of the user's notification list. The url, image and avatar paths are made
 * absolute by the getRealUrl* getters.
 */
public class Notifications {

    private String idn;
    private int notificationsItemType;
    @SerializedName("new")
    private boolean isNew;
    private boolean unSeen;
    private String heading;
    private String content;
    private String formattedText;
    private String name;
    private String image;
    private String url;
    private Date lastupdatedat;
    private String cssclasses;
    private LatestUser latestUser;

    public String getIdn() {
        return idn;
    }

    public int getNotificationsItemType() {
        return notificationsItemType;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isUnSeen() {
        return unSeen;
    }

    public String getHeading() {
        return heading;
    }

    public String getContent() {
        return content;
    }

    public String getFormattedText() {
        return formattedText;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getRealUrlImage() {
        return ModelUrls.absolute(image);
    }

    public String getUrl() {
        return url;
    }

    public String getRealUrl() {
        return ModelUrls.absolute(url);
    }

    public Date getLastupdatedat() {
        return lastupdatedat;
    }

    /**
     * The CSS classes of the notification, space separated (e.g. "notif-subs imageLandscape").
     */
    public String getCssclasses() {
        return cssclasses;
    }

    public LatestUser getLatestUser() {
        return latestUser;
    }

    /**
     * The last user who acted on the notified item.
     */
    public static class LatestUser {

        private String avatar;

        public String getRealUrlAvatar() {
            return ModelUrls.absolute(avatar);
        }
    }
}
