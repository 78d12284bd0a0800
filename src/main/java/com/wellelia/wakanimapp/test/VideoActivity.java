/*
 * Reads the launch extras and, in onCreate, chooses between a completed download and a server
 * request; the request's callback, onStreamInfo, parses the episode JSON and picks one URL. Both
 * paths end in startPlayer, which builds the ExoPlayer and a listener that drives the loader, the
 * surface size and the play clock. Each time playback stops, stopPlayClock adds the elapsed
 * stretch to totalPlayedMs and postStats reports it. onPause pauses the player, which sets off
 * that report, and onDestroy releases it.
 */
package com.wellelia.wakanimapp.test;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.EpisodeStats;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import java.util.Date;

import app.dialogs.DialogHelper;
import data.UserRepository;
import wakanimapp.wakanimapp.R;

/**
 * Plays one episode. Extras (from WelleliaActivity.playEpisode): "idEpisodeItem", "position" and
 * "duration" in seconds, "userHasBought", and optionally "episodeTags". A completed download plays
 * from its cache (with its offline licence when protected), without the server. Otherwise the
 * stream URL is asked from the server with the user's rights (premium when bought, otherwise SVOD
 * or free), then played with ExoPlayer. When playback pauses or the screen closes, the play time
 * is posted to the server, or stored for a later upload when that fails. The result is always
 * RESULT_OK, so the caller (request 20) reloads its content.
 */
public class VideoActivity extends AppCompatActivity {

    private WelleliaWebClient webClient;
    private SurfaceView surfaceView;
    private ProgressBar loader;
    private SimpleExoPlayer player;

    private int episodeId;
    private int showId;
    private int startPosition;
    private int duration;
    private boolean userHasBought;
    /** True when the free stream is played (no purchase and no valid SVOD). */
    private boolean freeStream;

    /** Seconds actually played in this screen, and when the current playing stretch began. */
    private long totalPlayedMs = 0;
    private long playingSince = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window stays awake only while this screen is shown, so a long episode does not dim
        // the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video);

        surfaceView = findViewById(R.id.video_surface);
        loader = findViewById(R.id.video_loader);
        // A tap toggles pause and play.
        surfaceView.setOnClickListener(v -> {
            // While the stream URL is still being fetched no player exists yet, so a tap does
            // nothing.
            if (player != null) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        });

        episodeId = getIntent().getIntExtra("idEpisodeItem", 0);
        startPosition = getIntent().getIntExtra("position", 0);
        duration = getIntent().getIntExtra("duration", 0);
        userHasBought = getIntent().getBooleanExtra("userHasBought", false);

        webClient = new WelleliaWebClient(this);
        User user = UserRepository.getInstance(this).getUser(webClient.getUserId());
        // For example, not bought with a cached user holding a valid SVOD account gives false, so
        // the SVOD URL is used; not bought with no cached user gives true.
        freeStream = !userHasBought && (user == null || !user.isAccountValidSVOD());

        WakaDownloadData download = WakaDownloader.getInstance().getDownloadData(episodeId);
        // Only a completed download plays offline; a queued or partial one falls back to the
        // network. With no server response, showId comes from the download record.
        if (download != null && download.downloadState == Download.STATE_COMPLETED) {
            showId = download.showId;
            startPlayer(download.contentUri, download);
        } else {
            loadStream();
        }
    }

    private void loadStream() {
        loader.setVisibility(View.VISIBLE);
        // The message is ignored; the answer arrives later, so onStreamInfo checks whether the
        // screen is still open.
        webClient.getStreamUrl(episodeId, userHasBought, freeStream, (code, message, body) -> onStreamInfo(code, body));
    }

    private void onStreamInfo(ResultCode code, String body) {
        // The user may have left while the request was pending; showing a dialog on a finishing
        // activity is avoided.
        if (isFinishing()) {
            return;
        }
        loader.setVisibility(View.GONE);

        // An OK code with no body is handled as a failure too.
        if (code != ResultCode.OK || body == null) {
            AlertDialog.Builder dialog;
            if (code == ResultCode.NETWORK_IS_GEORESTRICTED) {
                dialog = DialogHelper.createGeoRestrictedDialog(this, (d, w) -> finish());
            } else if (code == ResultCode.NETWORK_IS_RESTRICTINGSHARING) {
                dialog = DialogHelper.createRestrictedSharingDialog(this, (d, w) -> finish());
            } else {
                // Retry calls loadStream again, which shows the loader and sends a new request;
                // the dialog cannot be cancelled, so the user must retry or leave.
                dialog = DialogHelper.createRetryDialog(this, (d, w) -> loadStream(), (d, w) -> finish());
            }
            dialog.setCancelable(false).show();
            return;
        }

        CatalogueEpisodeItemExtendedInformation item = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create()
                .fromJson(body, CatalogueEpisodeItemExtendedInformation.class);
        // Without a show in the answer, showId stays 0 in the reports.
        if (item.getShow() != null) {
            showId = item.getShow().getIdShowItem();
        }

        // Same choice as the cast path: bought gets premium, free gets free, otherwise SVOD.
        String streamUrl = userHasBought ? item.getEpisodePremiumStreaming()
                : freeStream ? item.getEpisodeFreeStreaming() : item.getEpisodeSVODStreaming();
        // There is no fallback to another stream kind: a missing URL ends the screen after the
        // error dialog.
        if (streamUrl == null) {
            DialogHelper.createErrorDialog(this, getString(R.string.dialog_request_fail_desc), (d, w) -> finish()).show();
            return;
        }
        startPlayer(streamUrl, null);
    }

    /**
     * Plays streamUrl from the network, or when download is given, the download's tracks from its
     * cache only.
     */
    private void startPlayer(String streamUrl, WakaDownloadData download) {
        MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(Uri.parse(streamUrl));
        // Any URL containing "mpd" anywhere is marked as DASH; other URLs are left to ExoPlayer to
        // infer from the URI.
        if (streamUrl.contains("mpd")) {
            mediaItem.setMimeType(MimeTypes.APPLICATION_MPD);
        }

        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this);
        if (download != null) {
            // The stream keys limit playback to the tracks that were downloaded, and the cache
            // data source reads them from that download's cache.
            mediaItem.setStreamKeys(WakaDownloader.getInstance().getStreamKeys(download));
            if (download.offlineLicenseKeySetId != null) {
                // The stored offline key set lets protected content play without asking a licence
                // server.
                mediaItem.setDrmUuid(C.WIDEVINE_UUID).setDrmKeySetId(download.offlineLicenseKeySetId);
            }
            builder.setMediaSourceFactory(new DefaultMediaSourceFactory(
                    new CacheDataSource.Factory().setCache(WakaDownloader.getInstance().getCacheFor(download))));
        }
        player = builder.build();
        player.setVideoSurfaceView(surfaceView);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The loader is hidden in every state but buffering, idle included.
                loader.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                if (state == Player.STATE_ENDED) {
                    // The end of the episode closes the screen, and finish reports RESULT_OK.
                    finish();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    // elapsedRealtime is monotonic, so a change of the wall clock does not distort
                    // the measured stretch.
                    playingSince = SystemClock.elapsedRealtime();
                } else {
                    // isPlaying turns false on a pause, a buffering stall, the end and an error,
                    // so a report can be sent several times per screen.
                    stopPlayClock();
                    postStats();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                fitSurface(videoSize);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                DialogHelper.createErrorDialog(VideoActivity.this, getString(R.string.dialog_request_fail_desc),
                        (d, w) -> finish()).show();
            }
        });
        // The start position is in seconds, so 90 becomes 90000 ms.
        player.setMediaItem(mediaItem.build(), startPosition * 1000L);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Keeps the video's aspect ratio inside the screen.
     */
    private void fitSurface(VideoSize videoSize) {
        View parent = (View) surfaceView.getParent();
        // The size is zero before layout or before the video size is known; returning avoids
        // dividing by zero.
        if (videoSize.width == 0 || videoSize.height == 0 || parent.getWidth() == 0 || parent.getHeight() == 0) {
            return;
        }
        // pixelWidthHeightRatio corrects for non-square pixels. Example: 1920x1080 at ratio 1
        // gives 1.78; in a 1080x1920 parent (0.56) the first branch sets 1080 wide and
        // round(1080/1.78)=608 high.
        float videoRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
        float parentRatio = (float) parent.getWidth() / parent.getHeight();
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        if (videoRatio > parentRatio) {
            params.width = parent.getWidth();
            params.height = Math.round(parent.getWidth() / videoRatio);
        } else {
            // Example: a 2400x1080 parent (2.22) with a 1.78 video gives round(1080*1.78)=1920
            // wide and 1080 high, leaving bars at the sides.
            params.width = Math.round(parent.getHeight() * videoRatio);
            params.height = parent.getHeight();
        }
        surfaceView.setLayoutParams(params);
    }

    private void stopPlayClock() {
        // -1 means no stretch is open, so calling this twice in a row does not count the same time
        // twice.
        if (playingSince >= 0) {
            totalPlayedMs += SystemClock.elapsedRealtime() - playingSince;
            playingSince = -1;
        }
    }

    /**
     * Sends the current position (seconds) and the time played so far; a failed upload is stored
     * for the next upload (WelleliaActivity.onResume or the network receiver).
     */
    private void postStats() {
        // Nothing is posted when nothing has played yet, for example when playback stops before
        // the first frame.
        if (player == null || totalPlayedMs == 0) {
            return;
        }
        final EpisodeStats stats = new EpisodeStats();
        stats.showId = showId;
        stats.idEpisode = episodeId;
        // Division truncates, so 90900 ms becomes 90 seconds.
        stats.playTime = (int) (player.getCurrentPosition() / 1000);
        // An unknown duration from ExoPlayer is negative, and the extra's duration is used
        // instead.
        stats.duration = player.getDuration() > 0 ? (int) (player.getDuration() / 1000) : duration;
        // totalPlayedMs keeps growing for the whole screen, so each report carries the running
        // total, not the time since the last one.
        stats.totalPlayedTime = (int) (totalPlayedMs / 1000);

        // The application context is taken because the callback may run after this activity is
        // gone.
        final UserRepository userRepository = UserRepository.getInstance(getApplicationContext());
        webClient.postEpisodeStats(stats.idEpisode, stats.showId, stats.playTime, stats.duration, stats.totalPlayedTime, freeStream,
                (code, message, body) -> {
                    if (code != ResultCode.OK) {
                        userRepository.addEpisodeStats(stats);
                    }
                });
    }

    @Override
    protected void onPause() {
        if (player != null) {
            // Pausing makes isPlaying false, which closes the play clock and posts the statistics
            // while the screen is still alive.
            player.setPlayWhenReady(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
            // Once the player is cleared, the tap handler and postStats skip it.
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The result is set before super.finish so that the caller receives it; the transition
        // override comes after finish to animate the exit.
        setResult(RESULT_OK);
        super.finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
