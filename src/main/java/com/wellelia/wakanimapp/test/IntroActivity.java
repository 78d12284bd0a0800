/*
 * Shows the landing web site in an embedded WebView under a toolbar, and is the screen
 * LoginActivity returns to on back press or after a rejected session. onCreate first shows any
 * error passed in the launching intent as a toast and locks the orientation. It then sets up the
 * WebView so that links on the landing site load in place and any other link is handed to an
 * external app. The sign-in menu item replaces this screen with LoginActivity, and onResume clears
 * the analytics user id before logging the visit.
 */
package com.wellelia.wakanimapp.test;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dialogs.DialogHelper;

import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;

import toasts.ToastManager;

import wakanimapp.wakanimapp.R;

public class IntroActivity extends AppCompatActivity {

    /**
     * Built from this activity when the field is initialised; in this class it is only used for
     * the tablet check in onCreate.
     */
    public final DialogHelper screenHelper = new DialogHelper(this);
    private WebView webView;

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // message_error takes priority, and message_account_invalid is used only when
        // message_error is null or empty. If both are missing or empty, no toast is shown.
        // LoginActivity sets message_error when the user-data refresh answers 401.
        String error = intent.getStringExtra("message_error");
        String account = intent.getStringExtra("message_account_invalid");

        if (error == null || error.equals("")) {
            error = account;
        }
        if (error != null && !error.equals("")) {
            ToastManager.getInstance().show(IntroActivity.this, error, Toast.LENGTH_SHORT);
        }

        // The orientation is requested before setContentView: sensor landscape when screenHelper
        // reports a tablet, portrait otherwise.
        if (screenHelper.isTablet()) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_intro);

        // Set up button bar
        final Toolbar toolbar = findViewById(R.id.intro_toolbar);
        setSupportActionBar(toolbar);

        webView = findViewById(R.id.introWebview);
        // On Lollipop and later the client overrides the WebResourceRequest form of
        // shouldOverrideUrlLoading; below that it overrides the String form. Both forms apply the
        // same same-site test.
        webView.setWebViewClient(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            // "https" is removed before "http" on purpose. Removing "http" first
                            // would leave a stray "s" from an https address, so an https link
                            // would no longer match an http landing URL.
                            String baseURL = request.getUrl().toString().replace("https", "");
                            baseURL = baseURL.replace("http", "");
                            String rootURL = getResources().getString(R.string.landing_url);
                            rootURL = rootURL.replace("https", "");
                            rootURL = rootURL.replace("http", "");

                            // This is a substring test, so any address that contains the stripped
                            // landing URL stays in the WebView, including deeper paths. Returning
                            // false lets the WebView load it.
                            if (baseURL.contains(rootURL)) {
                                // This is my web site, so do not override; let my WebView load the page
                                return false;
                            }
                            // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            try {
                                // This branch starts the intent directly and falls back to a long
                                // toast naming the URL when no activity can handle it.
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                ToastManager.getInstance().show(IntroActivity.this,
                                        String.format(getResources().getString(R.string.error_message_no_app_can_open_url), request.getUrl().toString()),
                                        Toast.LENGTH_LONG);
                            }
                            // True tells the WebView not to load the link itself, whether or not
                            // an external app opened it.
                            return true;
                        }
                    } : new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String baseURL = url.replace("https", "");
                    baseURL = baseURL.replace("http", "");
                    String rootURL = getResources().getString(R.string.landing_url);
                    rootURL = rootURL.replace("https", "");
                    rootURL = rootURL.replace("http", "");

                    if (baseURL.contains(rootURL)) {
                        // This is my web site, so do not override; let my WebView load the page
                        return false;
                    }
                    // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // This branch checks resolveActivity before starting, rather than catching
                    // ActivityNotFoundException, and shows the toast only while the activity is
                    // not finishing.
                    if (intent.resolveActivity(getPackageManager()) != null) {

                        startActivity(intent);
                    } else {
                        if (IntroActivity.this != null && !IntroActivity.this.isFinishing())
                            ToastManager.getInstance().show(IntroActivity.this,
                                    String.format(getResources().getString(R.string.error_message_no_app_can_open_url), Uri.parse(url).toString()),
                                    Toast.LENGTH_LONG);
                    }
                    return true;
                }
            });
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled and may open windows on its own; wide viewport lets the page use
        // its own viewport width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // this will load the url of the website
        webView.loadUrl(getResources().getString(R.string.landing_url));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_intro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the selected menu item's id
        int selectedItemId = item.getItemId();

        // If the selected menu item is "Sign In", go to LoginActivity
        if (selectedItemId == R.id.action_sign_in) {
            // Slides in LoginActivity and finishes this activity, so Back from login does not
            // return to this instance. LoginActivity's own back handling starts a fresh
            // IntroActivity.
            Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
            finish();

            AnalyticsTracker.logSignInClick();
        }

        // The super result is returned for every item, including sign-in after the switch has
        // started.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // No user is signed in on this screen, so any stored analytics user id is cleared before
        // the navigation event is logged under this class name.
        AnalyticsTracker.clearUserId();
        AnalyticsTracker.logNavigation(this.getClass().getName());
        super.onResume();
    }
}
