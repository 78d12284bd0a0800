/*
 * Shows the user's notification feed in a list with pull-to-refresh, paged load-more, and buttons
 * that mark every notification read or delete them all. loadNotifications drives each page
 * request: it shows the loader, checks the network, and hands the reply to NotificationsCallback,
 * which fills the adapter and advances the shared page field. Tapping an item marks it read and
 * follows its link: it opens a show screen, loads an episode through EpisodeCallback, or passes a
 * web address to another app. The views, adapter, page counter and web client are package-visible
 * fields, so the helper callbacks and listeners in this package update them directly.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.wellelia.wakanimapp.common.models.Notifications;
import com.wellelia.wakanimapp.test.ShowDetailActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dialogs.DialogHelper;
import app.notifications.NotificationsAdapter;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import toasts.ToastManager;
import util.NetworkUtils;
import in.srain.cube.views.loadmore.LoadMoreDefaultFooterView;
import in.srain.cube.views.ptr.PtrClassicDefaultHeader;

import wakanimapp.wakanimapp.R;

public class NotificationsFragment extends Fragment {

    PtrClassicFrameLayout ptrLayout;
    private ListView listView;
    NotificationsAdapter adapter;

    /**
     * The next page to request. It starts at 1, is reset to 1 when offline, and is advanced by
     * NotificationsCallback only after a page parses successfully.
     */
    int page;
    PtrClassicDefaultHeader headerView;
    LoadMoreListViewContainer loadMoreContainer;

    /**
     * Holds only the most recently loaded page; the adapter's own list holds everything shown.
     */
    ArrayList<Notifications> notifications;
    private DialogHelper dialogUtils;
    LinearLayout headerLayout;
    LottieAnimationView loaderView;
    TextView emptyText;
    Button tryAgainButton;

    /**
     * Taken from the host WelleliaActivity in onCreateView and used for every request except the
     * feed, which reads the activity's client again.
     */
    WelleliaWebClient webClient;
    /**
     * Deletes every notification on the server. On OK it empties the local list, on
     * geo-restriction it offers a dialog that closes the activity, on bad request it does nothing,
     * and on any other code it shows a retry dialog whose first button calls removeAll again.
     */
    private void removeAll()
    {
        webClient.deleteAllNotifications(new ResultCallback()
        {
            @Override
            public void onResult(WelleliaWebClient.ResultCode responseCode, String resultMessage, String responseContent)
            {
                if (getActivity() == null || getActivity().isFinishing()) return;
                if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                    AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });

                    builder.show();
                } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    // nothing to show for a bad request
                } else if (responseCode == WelleliaWebClient.ResultCode.OK) {
                    // Only the adapter is cleared. The page counter keeps its value, so a later
                    // load-more asks for whatever page it last pointed to.
                    adapter.getItems().clear();
                    adapter.notifyDataSetChanged();
                } else {
                    AlertDialog.Builder builder = DialogHelper.createRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeAll();
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * EpisodeCallback either plays the episode or offers a retry that comes back here with the
     * same id.
     */
    final void loadEpisode(int episodeId)
    {
        webClient.getEpisode(episodeId, new EpisodeCallback(this, episodeId));
    }

    /**
     * Used by RetryPageListener. Retries count as non-refresh loads, so a second failure shows the
     * retry dialog again instead of a toast.
     */
    final void loadPage(Integer mPage)
    {
        loadNotifications(mPage, false);
    }

    /**
     * Starts a feed request for mPage. isRefreshing only decides whether a failure shows a toast
     * or a retry dialog; clearing the list depends on the page number alone.
     */
    private void loadNotifications(Integer mPage, boolean isRefreshing) {

        // The loader replaces the empty-state widgets until a reply, or the offline delay below,
        // brings them back.
        loaderView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        headerLayout.setVisibility(View.GONE);

        // When offline no request is sent: the page resets to 1, the offline message is set, the
        // list is emptied and the refresh header closes.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {

            page = 1;
            if (emptyText != null)
                emptyText.setText(getString(R.string.user_in_offline_mode));
            adapter.getItems().clear();
            adapter.notifyDataSetChanged();
            if (ptrLayout != null) {
                ptrLayout.refreshComplete();
            }
            // The loader stays visible for 1000 ms before the try-again widgets appear. The
            // runnable checks the activity again because the fragment may be gone by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        loaderView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        tryAgainButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
            return;
        }

        // Preset to the call-error text so that a failed reply leaves this message showing;
        // NotificationsCallback swaps it for the empty-feed text when a page comes back empty.
        if (emptyText != null)
            emptyText.setText(getString(R.string.message_wellelia_call_error));
        ((WelleliaActivity)getActivity()).webClient.getNewsFeed(mPage, new NotificationsCallback(this, isRefreshing, mPage));

    }

    /**
     * Marks every notification read on the server. Failure handling is the same as in removeAll,
     * with its retry calling markAllRead.
     */
    private void markAllRead() {
        webClient.markAllNotificationsRead(new ResultCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResultCode responseCode, String resultMessage, String responseContent) {

                if (getActivity() == null || getActivity().isFinishing()) return;

                if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                    AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });

                    builder.show();
                } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    // nothing to show for a bad request
                } else if (responseCode == WelleliaWebClient.ResultCode.OK) {
                    // On success only the rows currently laid out are repainted with the read
                    // background; the adapter's items are left as they are.
                    for(int i = 0; i < listView.getChildCount(); i++)
                        listView.getChildAt(i).setBackgroundResource(R.drawable.ripple_from_grey_button_no_border);
                } else {
                    AlertDialog.Builder builder = DialogHelper.createRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markAllRead();
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * The reply goes through the detach check, but no code leads to any action, and a failure is
     * not retried.
     */
    private void markRead(String id) {
        webClient.markNotificationRead(id, new ResultCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResultCode responseCode, String resultMessage, String responseContent) {

                if (getActivity() == null || getActivity().isFinishing()) return;

                if (responseCode == WelleliaWebClient.ResultCode.OK) {
                    // the result of marking a single notification as read is not shown
                }
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notifications_fragment, container, false);
        Bundle bundle = getArguments();

        // Runs before any view is inflated into the activity, so it uses the bare host activity.
        dialogUtils = new DialogHelper(getActivity());
        
        // The host activity must be a WelleliaActivity, or this cast throws ClassCastException.
        webClient = ((WelleliaActivity)getActivity()).webClient;

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // Each new view starts again from the first page.
        page = 1;

        ptrLayout = view.findViewById(R.id.rotate_header_grid_view_frame);

        headerView = new PtrClassicDefaultHeader(getContext());
        ptrLayout.setHeaderView(headerView);
        ptrLayout.addPtrUIHandler(headerView);
        headerView.setLastUpdateTimeRelateObject(this);
        // Pulling down always reloads page 1 as a refresh, which clears and refills the list when
        // the reply succeeds.
        ptrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadNotifications(1, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when listView is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        // The header follows the finger at a reduced rate, and with pull-to-refresh off the
        // refresh starts on release, once the header has been pulled past 1.2 times its height.
        ptrLayout.setResistance(1.7f);
        ptrLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrLayout.setDurationToClose(200);
        ptrLayout.setDurationToCloseHeader(1000);
        ptrLayout.setPullToRefresh(false);
        ptrLayout.setKeepHeaderWhenRefresh(true);
        ptrLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
            }
        }, 100);

        // The list, empty-state widgets and header row must all be found before loadNotifications
        // runs below, because it sets their visibility without null checks.
        listView = view.findViewById(R.id.lv_notifications);
        LinearLayout emptyListLayout = view.findViewById(R.id.ll_empty);
        emptyText = view.findViewById(R.id.tv_message_empty);
        loaderView = view.findViewById(R.id.lav_loader_empty);
        tryAgainButton = view.findViewById(R.id.bt_empty_try_again);
        headerLayout = view.findViewById(R.id.ll_header_notif);
        // The list shows the ll_empty layout while the adapter has no items.
        listView.setEmptyView(emptyListLayout);
        // Requests the current page as a refresh. After the offline reset that is page 1; after a
        // parse failure it is the same page again.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNotifications(page, true);
            }
        });


        // The footer acts as both the load-more view and its UI handler, so it shows the
        // container's loading state.
        final LoadMoreDefaultFooterView footerView = new LoadMoreDefaultFooterView(getContext());
        loadMoreContainer = view.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);


        // The adapter starts empty; NotificationsCallback fills it.
        adapter = new NotificationsAdapter(getActivity(), getContext(), new ArrayList<Notifications>());
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped row is painted read at once, before the bounds check and before the
                // server confirms.
                view.setBackgroundResource(R.drawable.ripple_from_grey_button_no_border);

                // Positions past the adapter's items are ignored.
                if (position > adapter.getItems().size() - 1)
                    return;

                Notifications notif = adapter.getItems().get(position);
                // The url stays empty when the notification has no url, so none of the navigation
                // below runs.
                String url = "";

                if (notif.getUrl() != null)
                    url = notif.getRealUrl();

                // New or unseen notifications are marked read whatever happens with the link.
                if (notif.isNew() || notif.isUnSeen())
                    markRead(notif.getIdn());

                if (url != null && !url.isEmpty()) {

                    // A show link needs digits followed by a slash. For ".../catalogue/show/123/"
                    // group 1 is "123". A url ending in "/show/123" does not match, and the tap
                    // does nothing more.
                    if (url.contains("/catalogue/show/")) {
                        Integer idShow = null;
                        Pattern pattern = Pattern.compile("/catalogue/show/([0-9]+)/");
                        Matcher matcher = pattern.matcher(url);

                        if (matcher.find()) {

                            try {

                                // Digits alone can still overflow an int, for example an 11-digit
                                // id. The catch logs that case, and idShow stays null.
                                idShow = Integer.parseInt(matcher.group(1));
                            } catch (NumberFormatException e) {

                                Log.d("Exception : ", e.toString());
                            }

                            if (idShow != null && getActivity() != null && !getActivity().isFinishing()) {

                                Bundle args = new Bundle();
                                // Opens the show screen with the parsed id, then finishes the host
                                // activity, which leaves the notifications screen.
                                Intent intent = new Intent(getActivity(), ShowDetailActivity.class);
                                intent.putExtra("idShowItem", idShow);
                                Activity activity = getActivity();
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                                activity.finish();
                            }
                        }

                    } else if (url.contains("/catalogue/episode/")) {
                        Integer idEpisode = null;
                        // Same trailing-slash rule as for shows. The host activity is finished
                        // later by EpisodeCallback, and only if playback starts.
                        Pattern pattern = Pattern.compile("/catalogue/episode/([0-9]+)/");
                        Matcher matcher = pattern.matcher(url);
                        if (matcher.find()) {

                            try {

                                idEpisode = Integer.parseInt(matcher.group(1));
                            } catch (NumberFormatException e) {

                                Log.d("Exception : ", e.toString());
                            }

                            if (idEpisode != null)
                                loadEpisode(idEpisode);
                        }
                    } else {

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // Any other link is opened only if it passes URLUtil.isValidUrl and
                            // also fully matches Patterns.WEB_URL; anything else is silently
                            // ignored.
                            Uri notifUri = Uri.parse(url);
                            // Does it link to a website
                            if (notifUri != null && URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
                                Intent notifIntent = new Intent(Intent.ACTION_VIEW);
                                notifIntent.setData(notifUri);

                                // Verify if some activity can open these type of links
                                if (notifIntent.resolveActivity(getActivity().getPackageManager()) != null)
                                    startActivity(notifIntent);
                                else {

                                    // The toast includes the url that no installed app can open.
                                    if (getActivity() != null && !getActivity().isFinishing())
                                        ToastManager.getInstance().show(getActivity(), String.format(getResources().getString(R.string.error_message_no_app_can_open_url), notifUri.toString()), Toast.LENGTH_LONG);
                                }
                            }
                        }
                    }
                }
            }
        });
        listView.setAdapter(adapter);
        // The first load starts here with page 1, before the load-more handler is attached.
        loadNotifications(page, false);

        // Load-more reuses the page field, which the last successful reply set to the next page.
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer event) {
                loadNotifications(page, true);
            }
        });

        TextView markAllRead = view.findViewById(R.id.tv_mark_all_read);
        markAllRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markAllRead();
            }
        });

        TextView removeAll = view.findViewById(R.id.tv_remove_all);
        removeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeAll();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = getActivity().getIntent().getExtras();
        // The title is set again each time the fragment resumes.
        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().setTitle(R.string.menu_notifications);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
