/*
 * Holds everything kept about one episode's offline download: the stream URL and the credentials
 * parsed from it, license timing, progress, and the show and episode details used for display.
 * Instances are built by createFromCatalogueEpisodeItem, which picks the stream according to
 * whether the user bought the episode. The offline fields start zeroed and are filled in later by
 * whatever drives the download. getContentType and the license getters derive their answers from
 * the stored fields rather than caching them.
 */
package com.wellelia.wakanimapp.test.downloads.models;

import android.net.Uri;

import app.downloads.notify.SerializableUtils;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.ParsedLeaps;
import com.wellelia.wakanimapp.common.models.Subtitle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Waka download data.
 */
public class WakaDownloadData extends SerializableUtils {

    private static final String TAG = "WakaDD";

    public int episodeId;
    public int storageType;
    /**
     * Full stream URL with its query string; getContentType re-derives the stream type from it, so
     * it must keep any "m3u8" marker.
     */
    public String contentUri;
    /**
     * kid, token and forge come from the URL query only for non-HLS streams; for HLS they stay
     * empty strings.
     */
    public String kid;
    public String token;
    public String forge;
    public String userId;

    /*
     * offline info
     */
    public int downloadState;
    /**
     * Written only by setDownloadState, which copies the old downloadState here before replacing
     * it.
     */
    public int previousDownloadState;
    public int downloadStopReason;
    public byte[] offlineLicenseKeySetId;
    public long playBackDuration;
    public int videoBitrate;
    public int videoWidth;
    public int videoHeight;
    public int audioBitrate;
    /**
     * getLicenseExpirationStatus treats 0 as "no expiry", checks time only for 2, and reports any
     * other value as valid.
     */
    public int licenseExpirationType;
    /**
     * Held in seconds: getLicenseExpirationDate multiplies the sum with licenseDuration by 1000,
     * and the status check subtracts the current time in seconds.
     */
    public long licenseAcquisitionTime;
    public long licenseDuration;
    public float downloadPercentage;
    public long downloadedBytes;
    public Boolean isApiCallDone;

    /*
     * content info
     */
    public String showImageFileName;
    public String episodeImageFileName;
    public String showTitle;
    public String episodeTitle;
    public int showId;
    public int episodeNumber;
    public Integer episodePlaytime;
    /**
     * Compared with the seconds of license time left to decide whether the license is about to
     * expire.
     */
    public Integer episodeDuration;

    /*
     * Additional info
     */
    public Boolean userHasBought;
    public int downloadQuality;
    public Integer nextEpisodeId;
    public Integer previousEpisodeId;
    public Integer epSeasonId;
    public String epSeasonTitle;
    public ArrayList<ParsedLeaps> leaps;
    public ArrayList<Subtitle> subtitles;


    /**
     * CONSTRUCTOR
     */
    public WakaDownloadData(Integer episodeId, int storageType, String contentUri, String kid, String token, String forge, String userId, String episodeTitle, int episodeNumber, int showId, String showTitle, String showImageFileName, String episodeImageFileName, Integer episodeDuration, Integer episodePlaytime, int downloadQuality, boolean hasBought, int epSeasonId, String epSeasonTitle, Integer nextEpisodeId, Integer previousEpisodeId, ArrayList<ParsedLeaps> leaps, ArrayList<Subtitle> subtitles) {
        this.episodeId = episodeId;
        this.storageType = storageType;
        this.contentUri = contentUri;
        this.kid = kid;
        this.token = token;
        this.downloadQuality = downloadQuality;
        this.userHasBought = hasBought;
        this.epSeasonId = epSeasonId;
        this.epSeasonTitle = epSeasonTitle;
        this.nextEpisodeId = nextEpisodeId;
        this.previousEpisodeId = previousEpisodeId;
        this.leaps = leaps;
        this.subtitles = subtitles;
        this.episodeTitle = episodeTitle;
        this.episodeNumber = episodeNumber;
        this.episodeImageFileName = episodeImageFileName;
        this.showId = showId;
        this.showTitle = showTitle;
        this.showImageFileName = showImageFileName;
        this.episodeDuration = episodeDuration;
        this.episodePlaytime = episodePlaytime;

        // initialize offline info
        videoBitrate = 0;
        videoHeight = 0;
        videoWidth = 0;
        audioBitrate = 0;
        licenseExpirationType = 0;
        licenseAcquisitionTime = 0;
        licenseDuration = 0;
        playBackDuration = 0;

        this.userId = userId;
        this.forge = forge;
        this.isApiCallDone = false;
        this.downloadPercentage = 0;
        this.downloadedBytes = 0;
    }


    /**
     * Uses the premium stream when userHasBought is true and the SVOD stream otherwise, then
     * parses credentials from that URL. epDetails, its show and its season must be non-null,
     * because each is dereferenced.
     */
    public static WakaDownloadData createFromCatalogueEpisodeItem(CatalogueEpisodeItemExtendedInformation epDetails, int storageType, String posterFileName, String episodeThumbnailFileName, boolean userHasBought, int selectedDownloadQuality, String userId) {

        String episodeUri = userHasBought ? epDetails.getEpisodePremiumStreaming() : epDetails.getEpisodeSVODStreaming();
        Uri fileUri = Uri.parse(episodeUri);

        // 2 for HLS, 0 otherwise
        int type = episodeUri.contains("m3u8") ? 2 : 0;

        // Get additional information from the url for non-HLS streams
        String kid = "";
        String token = "";
        String forge = "";
        // For a URL without a key, getQueryParameter returns null, so forge and kid can end up
        // null. token stays empty because of the null check.
        if (type != 2) {
            String rawToken = fileUri.getQueryParameter("token");
            // For example, "?token=Bearer=abc" gives "Bearer abc".
            if (rawToken != null)
                token = rawToken.replace("Bearer=","Bearer ");
            forge = fileUri.getQueryParameter("forge");
            kid = fileUri.getQueryParameter("kid");
        }

        return new WakaDownloadData(
                epDetails.getId(),
                storageType,
                fileUri.toString(),
                kid,
                token,
                forge,
                userId,
                epDetails.getMetaTitle(),
                epDetails.getNumero(),
                epDetails.getShow().getIdShowItem(),
                epDetails.getShow().getName(),
                posterFileName,
                episodeThumbnailFileName,
                epDetails.getDuration(),
                epDetails.getPlayTime(),
                selectedDownloadQuality,
                userHasBought,
                epDetails.getSeason().getIdSeason(),
                epDetails.getSeason().getName(),
                epDetails.getNextEpisodeId(),
                epDetails.getPreviousEpisodeId(),
                epDetails.getParsedLeaps(),
                epDetails.getSubtitles());
    }

    /**
     * Getter for the content type.
     *
     * @return the content type (2 for HLS, 0 for DASH)
     */
    public int getContentType() {
        // Same test as at creation, so an "m3u8" anywhere in the URL, including the query, counts
        // as HLS.
        return contentUri.contains("m3u8") ? 2 : 0;
    }

    // region - Set / Get -

    /**
     * Set download state.
     */
    public void setDownloadState(int downloadState) {
        // Setting the same state again does nothing. For example, 1 then 3 leaves previous at 1,
        // and a second 3 still leaves previous at 1 instead of 3.
        if (this.downloadState != downloadState) {
            this.previousDownloadState = this.downloadState;
            this.downloadState = downloadState;
        }
    }

    // region -- Generic information --

    /**
     * Getter for the license expiration date.
     *
     * @return the expiration date.
     */
    public Date getLicenseExpirationDate() {
        Calendar calendar = Calendar.getInstance();
        // Seconds become milliseconds. For example, acquisition 1,000,000 plus duration 86,400
        // gives 1,086,400,000 ms. With both fields at 0 the date is the epoch.
        long timeInMilliSeconds = (licenseAcquisitionTime + licenseDuration) * 1000;
        calendar.setTimeInMillis(timeInMilliSeconds);

        return calendar.getTime();
    }

    /**
     * Getter for the current license expiration status.
     *
     * @return the current expiration status. <br>
     * 0 - License doesn't expire <br>
     * 1 - License is valid <br>
     * 2 - License is soon to expire <br>
     */
    public int getLicenseExpirationStatus() {
        if (licenseExpirationType == 0)
            return 0;

        if (licenseExpirationType != 2)
            return 1;

        // return 1 while more time is left than the episode lasts
        Date currentDate = new Date();
        long currentTimeInMilliSeconds = currentDate.getTime();
        long currentTime = currentTimeInMilliSeconds / 1000;
        // Seconds left until expiry; this is negative once the license has run out.
        long timeLeft = licenseAcquisitionTime + licenseDuration - currentTime;

        // For example, 100 seconds left against a duration of 1,440 gives 2 (soon to expire), and
        // so does any negative value.
        if ((timeLeft) > episodeDuration)
            return 1;
        else
            return 2;

    }
    // endregion
    // endregion


}
