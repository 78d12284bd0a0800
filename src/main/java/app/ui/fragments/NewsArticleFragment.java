/*
 * Shows one news article in a WebView. onCreateView reads the id, HTML body and title from the
 * activity's intent extras, which NewsItemClickListener puts there, configures the WebView and
 * calls loadArticle. loadArticle puts the loader in the empty layout. Offline, it shows the
 * offline message and retry button after one second. Online, it rewrites links in the HTML, wraps
 * it in a full page with title, stylesheets and media-sizing CSS, and loads it as base64 data. The
 * WebView client replaces the loader with the page once loading finishes, and the retry button
 * calls loadArticle again.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.wellelia.wakanimapp.test.NewsArticleActivity;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;

import app.dialogs.DialogHelper;
import util.NetworkUtils;

import wakanimapp.wakanimapp.R;

public class NewsArticleFragment extends Fragment {

    private Activity activity;
    /**
     * Never null after onCreateView. loadArticle writes its scheme and link rewrites back into it,
     * and repeating them changes nothing, because the rewritten text no longer matches either
     * pattern.
     */
    private String articleHtml;
    private DialogHelper articleHelper;
    private WebView webView;
    private String articleTitle;
    private int articleId;

    private LinearLayout emptyLayout;
    private TextView emptyMessageView;
    private LottieAnimationView loaderView;
    private Button retryButton;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.news_article_fragment, container, false);
        activity = getActivity();
        articleHelper = new DialogHelper(getActivity());

        new DialogHelper(activity).getScreenWidth();
        ((NewsArticleActivity) activity).onArticleViewCreated();

        // getExtras returns null when the intent has none, so the intent must carry extras; a
        // missing id reads as 0 and a missing article or title as null.
        Bundle bundle = getActivity().getIntent().getExtras();
        articleId = bundle.getInt("id");
        articleHtml = bundle.getString("article");
        articleTitle = bundle.getString("title");

        activity.setTitle(getString(R.string.menu_act));
        articleHtml = (articleHtml == null) ? "" : articleHtml.replace("\"//", "\"https://");

        webView = view.findViewById(R.id.wv_article);

        emptyLayout = view.findViewById(R.id.ll_empty);
        emptyMessageView = view.findViewById(R.id.tv_message_empty);
        loaderView = view.findViewById(R.id.lav_loader_empty);
        retryButton = view.findViewById(R.id.bt_empty_try_again);
        // Retrying re-runs the whole load, including the network check, rather than only reloading
        // the WebView.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadArticle();
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);

        WebViewClient welleliaWebViewClient = new WebViewClient() {
            @Override
            public void onPageFinished ( WebView view, String url){
                // The page can finish after the activity is gone or finishing, so the views are
                // touched only while it is still usable.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    loaderView.setVisibility(View.GONE);
                    emptyMessageView.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);

                    webView.setVisibility(View.VISIBLE);
                    // Hiding the empty layout also hides the message and retry button just made
                    // visible inside it; loadArticle hides them again before the next load.
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        };
        webView.setWebViewClient(welleliaWebViewClient);

        loadArticle();

        return view;
    }

    private void loadArticle(){

        // Loading state: the empty layout shows only the loader, and the WebView stays hidden
        // until onPageFinished.
        emptyLayout.setVisibility(View.VISIBLE);
        loaderView.setVisibility(View.VISIBLE);
        emptyMessageView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        webView.setVisibility(View.GONE);

        // Offline, the message text is set now but shown only after a one-second delay, and the
        // run checks the activity again because it may have finished by then.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            if (emptyMessageView != null) emptyMessageView.setText(getString(R.string.user_in_offline_mode));

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        loaderView.setVisibility(View.GONE);
                        emptyMessageView.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }
                }, 1000L);
            // Returning here skips loadData, so the WebView stays hidden until a retry succeeds.
            return;
        }

        // Only the scheme and link fixes are kept in the stored article; the rest applies to this render
        articleHtml = articleHtml.replace("\"//", "\"https://")
                .replace("href=\"/", "href=\"https://www.videoportal.example/");
        // Because href="/ was already made absolute above, the later "/xx/v2/ rewrites only reach
        // other attributes such as src. The last replace adds target="_blank" to anchors written
        // exactly as <a href=; anchors with another attribute first are left unchanged.
        String articleBody = articleHtml
                .replace("\"/cdn1.videoportal.example/", "\"https://imagecdn.example/image/upload/f_webp,q_auto/cdn1/")
                .replace("\"/fr/v2/", "\"https://www.videoportal.example/fr/v2/")
                .replace("\"/sc/v2/", "\"https://www.videoportal.example/sc/v2/")
                .replace("\"/de/v2/", "\"https://www.videoportal.example/de/v2/")
                .replace("\"/ru/v2/", "\"https://www.videoportal.example/ru/v2/")
                .replace("<a href=", "<a target=\"_blank\" href=");

        // The title is HTML-escaped, so a < in it shows as text. The body goes inside layout
        // classes from the linked stylesheet, and the CSS caps images, objects, videos and embeds
        // at the container width while keeping their aspect ratio.
        String unencodedHtml = "<html>" +
                "<head>" +
                "<meta charset=\"utf-8\" />" +
                "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />" +
                "<link href=\"https://fonts.googleapis.com/css?family=Asap:400,700\" rel=\"stylesheet\" type =\"text/css\" />" +
                "<link rel=\"stylesheet\" href =\"https://cdncontent.videoportal.example/styles/dist/main.css?v4.20\" />" +
                "<style>" +
                    "img{display: inline; max-width: 100% !important;height: auto !important;} " +
                    "object {display: inline; max-width: 100% !important;height: auto !important;} " +
                    "video  {display: inline;  max-width: 100% !important;height: auto !important;} " +
                    "embed  {display: inline;  max-width: 100% !important;height: auto !important;}" +
                "</style>" +
                "</head>" +
                "<body style=\"padding: 15px;\">" +
                    "<h1 style=\"font-size: 24px; font-weight: 700; padding:10px;margin:0\">" +
                        TextUtils.htmlEncode(String.valueOf(articleTitle)) +
                    "</h1>" +
                    "<div class=\"sidebar-grid\" style=\"padding:10px\">" +
                        "<div class=\"sidebar-grid_main\">" +
                            "<article class=\"article\">" +
                                articleBody +
                            "</article>" +
                        "</div>" +
                    "</div>" +
                "</body>" +
                "</html>";

        // Base64 lets the markup be loaded without percent-escaping characters such as # and %,
        // which loadData otherwise reads as URL syntax.
        String encodedHtml = Base64.encodeToString(unencodedHtml.getBytes(), Base64.NO_PADDING);
        webView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning to the article logs another view.
        AnalyticsTracker.logNewsItemViewed(articleId, articleTitle);
        super.onResume();
    }
}
