/*
 * Holds the signed-in account as a Serializable value that is set only through its one
 * constructor. With no setters, a change means building a new User. isAccountValidSVOD is the only
 * method that does more than return a field: it checks the subscription flag and end date against
 * the clock.
 */
package com.wellelia.wakanimapp.common.models;

import java.io.Serializable;
import java.util.Date;

/**
 * The signed-in user's account, built from the /api/user reply and kept by the user repository.
 */
public class User implements Serializable {

    /**
     * Fixes the serialisation identity; Java refuses to read back a stored User whose value
     * differs from the class's.
     */
    private static final long serialVersionUID = 1L;

    private String userId;
    private String avatar;
    private Integer accountType;
    private boolean isSVODAvailable;
    private Date svodEndDate;
    private String displayName;
    private String encryptedToken;
    private String encryptedRefreshToken;
    private String createdDate;
    private boolean isModerator;
    private boolean userHasBought;
    private boolean isLocked;
    private String secret;
    private boolean isTrialAvailable;

    /**
     * Stores each argument as given, in declaration order. The Date is kept by reference, so if
     * the caller later changes that same Date object, this user's SVOD end date changes too.
     */
    public User(String userId, String avatar, Integer accountType, boolean isSVODAvailable, Date svodEndDate,
                String displayName, String encryptedToken, String encryptedRefreshToken, String createdDate,
                boolean isModerator, boolean userHasBought, boolean isLocked, String secret,
                boolean isTrialAvailable) {
        this.userId = userId;
        this.avatar = avatar;
        this.accountType = accountType;
        this.isSVODAvailable = isSVODAvailable;
        this.svodEndDate = svodEndDate;
        this.displayName = displayName;
        this.encryptedToken = encryptedToken;
        this.encryptedRefreshToken = encryptedRefreshToken;
        this.createdDate = createdDate;
        this.isModerator = isModerator;
        this.userHasBought = userHasBought;
        this.isLocked = isLocked;
        this.secret = secret;
        this.isTrialAvailable = isTrialAvailable;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns the avatar field under the Avatar100 name that comment authors also use.
     */
    public String getAvatar100() {
        return avatar;
    }

    /**
     * True while the SVOD subscription is available and its end date is still to come.
     */
    public boolean isAccountValidSVOD() {
        // A null end date means the subscription is not valid. The date is compared with the time
        // of each call, so the result can change with no field changing: an end date one minute
        // ahead gives true now and false two minutes later.
        return isSVODAvailable && svodEndDate != null && svodEndDate.after(new Date());
    }

    public boolean userHasBought() {
        return userHasBought;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean isModerator() {
        return isModerator;
    }

    public boolean isTrialAvailable() {
        return isTrialAvailable;
    }
}
