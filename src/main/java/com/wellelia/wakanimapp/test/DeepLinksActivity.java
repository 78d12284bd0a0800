package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entry point of push notifications whose link is not a web address. It routes the "uriDeepLink"
 * extra, following the notification list's rules: ".../catalogue/show/<id>/" opens the show and
 * ".../catalogue/episode/<id>/" the episode. Any other link, or none, opens the main screen. It
 * shows nothing itself and finishes at once.
 */
public class DeepLinksActivity extends Activity {

    private static final Pattern SHOW_PATTERN = Pattern.compile("/catalogue/show/([0-9]+)/");
    private static final Pattern EPISODE_PATTERN = Pattern.compile("/catalogue/episode/([0-9]+)/");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent);
    }

    private void route(Intent intent) {
        String link = intent.getStringExtra("uriDeepLink");
        Integer showId = findId(SHOW_PATTERN, link);
        Integer episodeId = findId(EPISODE_PATTERN, link);

        Intent target;
        if (showId != null) {
            target = new Intent(this, ShowDetailActivity.class);
            target.putExtra("idShowItem", showId);
        } else if (episodeId != null) {
            target = new Intent(this, EpisodeDetailActivity.class);
            target.putExtra("episodeId", episodeId);
        } else {
            target = new Intent(this, MainActivity.class);
        }

        startActivity(target);
        finish();
    }

    /**
     * The digits captured by the pattern, or null when the link is null, does not match or the
     * number does not fit an int.
     */
    private static Integer findId(Pattern pattern, String link) {
        if (link == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(link);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
