/*
 * Feeds an endless carousel of episode cards. Phones show one episode per page, and tablets show a
 * row of up to three. The owner must call setEpisodes, setViewPager and setItemWidth before pages
 * are built, because createPage reads the list, the pager's layout params and the width. Each page
 * view uses this adapter as its menu and download listener. Watchlist and list-removal actions go
 * through the activity's web client, and their callbacks change the shared list or follow flag
 * when the server answers OK.
 */
package app.home2;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import app.dialogs.DialogHelper;
import app.episodes.EpisodeItemView;
import app.episodes.EpisodeRowView;

import com.airbnb.lottie.LottieAnimationView;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.EpisodeDetailActivity;
import com.wellelia.wakanimapp.test.ShowDetailActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.override.InfiniteViewPager;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.ArrayList;
import java.util.Arrays;

import wakanimapp.wakanimapp.R;

public class EpisodeCarouselAdapter extends CataloguePagerAdapter implements EpisodeItemView.EpisodeMenuListener, EpisodeItemView.DownloadActionListener {

    /**
     * Receives a download request together with the progress bar, confirmation animation and
     * cancel icon of the item that asked.
     */
    public interface DownloadHandler {
        void startDownload(WakaDownloadData downloadData, ProgressBar progressBar, LottieAnimationView confirmationBtn, ImageView cancelBtn);
    }

    /**
     * Told how many episodes remain after a confirmed removal drops an entry.
     */
    public interface RemovalListener {
        void onRemoved(int size);
    }

    /**
     * Read by the callback and listener classes in this package, which cast it to
     * WelleliaActivity.
     */
    Context context;

    /**
     * Shared with RemoveFromListCallback, which removes entries from this same list.
     */
    ArrayList<CatalogueEpisodeItemExtendedInformation> episodes;

    private int itemWidth;
    /**
     * Tablet row views currently built: createPage adds one per tablet page and destroyItem drops
     * it again. Phone pages are never added.
     */
    private ArrayList<EpisodeRowView> rows;
    private InfiniteViewPager viewPager;
    private DownloadHandler downloadHandler;
    private DialogHelper deviceHelper;
    /**
     * Sized to the episode list in setEpisodes and handed, with followedStates, to every item or
     * row view, so all pages share these arrays.
     */
    private Animator.AnimatorListener[] animatorListeners;
    private Boolean[] followedStates;
    RemovalListener removalListener;
    private User user;
    /**
     * Off by default; when true the menu also offers removal from the list.
     */
    private Boolean removable = false;

    public EpisodeCarouselAdapter(Context context, DownloadHandler downloadHandler, User user) {
        super(context);
        this.context = context;
        this.user = user;
        deviceHelper = new DialogHelper(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.downloadHandler = downloadHandler;
        rows = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE lets the pager scroll without end. With no pages the count is 0, so
        // nothing is built.
        return getPageCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int index) {
        // Folds the pager position onto a real page: with 4 pages, position 10 becomes page 2.
        index = index % getPageCount();
        View view = createPage(index);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Walks backwards so a removal does not shift entries still to be checked. Each row whose
        // view is the destroyed page is dropped.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).getRowView() == object) {
                rows.remove(i);
            }
        }
    }

    public InfiniteViewPager getViewPager() {
        return viewPager;
    }

    public ArrayList<CatalogueEpisodeItemExtendedInformation> getEpisodes() {
        return episodes;
    }

    public Boolean[] getFollowedStates() {
        return followedStates;
    }

    /**
     * Tablets put three episodes on a page, rounded up: 7 episodes give ceil(7 / 3.0) = 3 pages.
     */
    public int getPageCount() {
        if (episodes != null) {
            if (deviceHelper.isTablet()) {
                return (int) Math.ceil(episodes.size() / 3.0);
            } else {
                return episodes.size();
            }
        }
        return 0;
    }

    public View createPage(int index) {
        View view;
        // First episode of a tablet page: page 2 starts at episode 6.
        int offset = index % getPageCount() * 3;
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        // With itemWidth 1000, marginSize is round(12.5) = 13. (1000 − 104) / 3 is integer
        // division, so rowItemSize is 298.
        int marginSize = (int) Math.round(itemWidth * 0.1 / 8);
        int rowItemSize = Math.round((itemWidth - marginSize * 8) / 3);

        int relativeIndex = 0;
        layoutParams.width = itemWidth;
        // Phone height is the image at 0.556 of the width, plus two banner heights and the wpb
        // bar. Tablets replace it below.
        layoutParams.height = (int) (itemWidth * 0.556 + context.getResources().getDimension(R.dimen.banner_content_height_with_padding) + context.getResources().getDimension(R.dimen.banner_content_height_with_padding) + context.getResources().getDimension(R.dimen.wpb_height));
        // relativeIndex ends as the position of the first entry whose id equals that of
        // episodes.get(index).
        for (CatalogueEpisodeItemExtendedInformation episode : episodes) {
            if (!episode.getId().equals(episodes.get(index).getId())) {
                relativeIndex++;
            } else break;
        }

        if (deviceHelper.isTablet()) {
            layoutParams.width = itemWidth;
            layoutParams.height = (int) (rowItemSize * 0.556 + context.getResources().getDimension(R.dimen.banner_content_2_lines_height_with_padding) + context.getResources().getDimension(R.dimen.banner_content_height_with_padding) + context.getResources().getDimension(R.dimen.wpb_height));
            // The size check cuts the last page short: with 7 episodes, page 2 holds only episode
            // 6.
            ArrayList<CatalogueEpisodeItemExtendedInformation> episodesList = new ArrayList<>();

            // a tablet page shows up to three episodes side by side
            for (int i = offset; i < offset + 3 && i < episodes.size(); i++) {
                episodesList.add(episodes.get(i));
            }

            EpisodeRowView episodeView = new EpisodeRowView(context, episodesList, index, this, this, relativeIndex, animatorListeners, followedStates, user);
            // Kept so that destroyItem can find and drop it when the page leaves the pager.
            rows.add(episodeView);

            view = episodeView.getRowView();
        } else {
            CatalogueEpisodeItemExtendedInformation episode = episodes.get(index);
            EpisodeItemView episodeView = new EpisodeItemView(context, episode, this, this, relativeIndex, animatorListeners, followedStates, user);
            view = episodeView.getView();
        }


        // The tag carries the page index, for example "view-2".
        view.setTag("view-" + index);
        return view;
    }

    public void setRemovable(Boolean removable) {
        this.removable = removable;
    }

    public void setViewPager(InfiniteViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setEpisodes(ArrayList<CatalogueEpisodeItemExtendedInformation> episodes) {
        this.episodes = episodes;
        // Both arrays are made new and sized to this list, and every followed state starts false.
        this.animatorListeners = new Animator.AnimatorListener[episodes.size()];
        followedStates = new Boolean[episodes.size()];
        Arrays.fill(followedStates, false);
    }

    public void setRemovalListener(RemovalListener listener) {
        this.removalListener = listener;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    @Override
    public void startDownload(WakaDownloadData data, ProgressBar progressBar, LottieAnimationView confirmationBtn, ImageView cancelBtn) {
        // Forwards item views' requests unchanged to the handler given at construction.
        downloadHandler.startDownload(data, progressBar, confirmationBtn, cancelBtn);
    }

    @Override
    public void showEpisodeMenu(View view, CatalogueEpisodeItemExtendedInformation episode, View row) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.episode_actions_menu, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.action_play).setVisible(true);
        popupMenu.getMenu().findItem(R.id.action_commentary).setVisible(true);
        popupMenu.getMenu().findItem(R.id.action_informations).setVisible(true);
        // Watchlist actions appear only for a non-null user whose isAccountValidSVOD is true.
        // Remove or add is chosen by the show's followed flag.
        if (user != null && user.isAccountValidSVOD()) {
            if (episode.getShow().isFollowedByMe()) {
                popupMenu.getMenu().findItem(R.id.action_remove_watchlist).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(R.id.action_add_watchlist).setVisible(true);
            }
        }
        if (removable) {
            popupMenu.getMenu().findItem(R.id.action_remove_from_list).setVisible(true);
        }
        // Looked up now so that the play action can hand these row views to the download handler.
        ProgressBar progressBar = row.findViewById(R.id.pb_dtr);
        LottieAnimationView aniView = row.findViewById(R.id.download_anim_view);
        ImageView iconView = row.findViewById(R.id.iv_dtr);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // After playback starts, any download data the downloader holds for this episode
                // is passed with the row's views to the download handler.
                if (menuItem.getItemId() == R.id.action_play) {
                    ((WelleliaActivity) context).playEpisode((Activity) context, episode.getId(), episode.getPlayTime(), episode.getDuration(), episode.getTags(), episode.isAlreadyBought(), episode.isHaveFree(), episode.isHaveSVOD());

                    WakaDownloadData downloadData = WakaDownloader.getInstance().getDownloadData(episode.getId());
                    if (downloadData != null) {
                        downloadHandler.startDownload(downloadData, progressBar, aniView, iconView);
                    }
                } else if (menuItem.getItemId() == R.id.action_commentary) {
                    Intent intent = new Intent(context, EpisodeDetailActivity.class);
                    intent.putExtra("episodeId", episode.getId());
                    intent.putExtra("episodePlaytime", episode.getPlayTime());
                    intent.putExtra("episodeDuration", episode.getDuration());
                    intent.putExtra("episodeHaveFree", episode.isHaveFree());
                    intent.putExtra("episodeHaveSVOD", episode.isHaveSVOD());
                    intent.putParcelableArrayListExtra("episodeTags", episode.getTags());
                    ((WelleliaActivity) context).startActivity(intent);
                    ((WelleliaActivity) context).overridePendingTransition(R.anim.left_in, R.anim.stay);
                } else if (menuItem.getItemId() == R.id.action_informations) {
                    int show_id = episode.getShow().getIdShowItem();
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(context, ShowDetailActivity.class);
                    intent.putExtra("idShowItem", show_id);
                    intent.putExtra("title", episode.getShow().getName());
                    ((WelleliaActivity) context).startActivity(intent);
                   ((WelleliaActivity) context).overridePendingTransition(R.anim.left_in, R.anim.stay);
                } else if (menuItem.getItemId() == R.id.action_remove_watchlist) {
                    // true sends a deletion and false sends an addition.
                    updateWatchlist(episode, true);
                } else if (menuItem.getItemId() == R.id.action_add_watchlist) {
                    updateWatchlist(episode, false);
                } else if (menuItem.getItemId() == R.id.action_remove_from_list) {
                    removeEpisodeFromList(episode);
                }
                // Every click is reported as handled, including ids that no branch matched.
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * The context must be a WelleliaActivity, whose webClient sends the request. The follow flag
     * changes only when the callback gets OK.
     */
    final void updateWatchlist(CatalogueEpisodeItemExtendedInformation episode, Boolean remove) {
        WelleliaWebClient webClient = ((WelleliaActivity) context).webClient;
        // Each callback keeps the remove flag so that its retry repeats the same request.
        if (remove) {
            webClient.deleteFromWatchlist(episode.getShow().getIdShowItem(), new WatchlistRemoveCallback(this, episode, remove));
        } else {
            webClient.addToWatchlist(episode.getShow().getIdShowItem(), new WatchlistAddCallback(this, episode, remove));
        }
    }

    /**
     * The server request is keyed by show id, not episode id. On OK the callback removes the
     * episode locally and refreshes the pager.
     */
    final void removeEpisodeFromList(CatalogueEpisodeItemExtendedInformation episode) {
        WelleliaWebClient webClient = ((WelleliaActivity) context).webClient;
        webClient.deleteContinueWatching(episode.getShow().getIdShowItem(), new RemoveFromListCallback(this, episode));
    }
}
