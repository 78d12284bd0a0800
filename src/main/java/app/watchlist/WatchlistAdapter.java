/*
 * List adapter that builds one tile per watchlist episode. The image is sized to the screen's grid
 * and loaded with Glide, a bar shows how much has been watched, tags appear as text or icons, and
 * popups offer play, details, removal and download actions. The context must be a
 * WelleliaActivity, since it is cast for playback, typefaces, navigation and the web client. Two
 * position-indexed arrays, animationListeners and downloadFlags, are shared with the package's
 * listener, callback and runnable classes, which read the adapter's fields directly. Download
 * state comes from the WakaDownloader singleton and is drawn by the DownloadStateListener passed
 * in.
 */
package app.watchlist;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.offline.Download;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.Tags;
import com.wellelia.wakanimapp.test.EpisodeDetailActivity;
import com.wellelia.wakanimapp.test.ShowDetailActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import java.util.ArrayList;
import java.util.Arrays;

import jp.shts.android.library.TriangleLabelView;

import app.dialogs.DialogHelper;

import wakanimapp.wakanimapp.R;

public class WatchlistAdapter extends BaseAdapter {

	/**
	 * Cast to Activity or WelleliaActivity throughout the package. Each callback that posts to the
	 * UI thread first checks it for null and isFinishing.
	 */
	Context context;
	/**
	 * Backing list; RemoveWatchlistCallback removes entries from it directly and then calls
	 * notifyDataSetChanged.
	 */
	ArrayList<SmallEpisodeViewModel> episodes;
	private boolean compactMode;
	private int gridWidth;
	private DialogHelper deviceHelper;
	EpisodeRemovedListener removeListener;
	DownloadStateListener downloadListener;
	/**
	 * One DownloadAnimationListener per position, written by getView and attached to the animation
	 * by DownloadClickListener. setEpisodes allocates it with the list's size.
	 */
	Animator.AnimatorListener[] animationListeners;
	/**
	 * Per position, set true when the animation view starts a download, and while true
	 * DownloadClickListener starts nothing. ResetProgressTask and the failure branches of the
	 * result runnables set it back to false.
	 */
	Boolean[] downloadFlags;

	/**
	 * Asks the server to remove the episode's show, not the episode, from the watchlist.
	 * RemoveWatchlistCallback applies the reply to this adapter.
	 */
	final void removeFromWatchlist(SmallEpisodeViewModel episode) {
		((WelleliaActivity) context).webClient.deleteFromWatchlist(episode.getShowId(), new RemoveWatchlistCallback(this, episode));
	}

	public WatchlistAdapter(Context continueWatchingActivity, ArrayList<SmallEpisodeViewModel> episodes, boolean compactMode, DownloadStateListener downloadListener, EpisodeRemovedListener removeListener) {
		super();
		this.context = continueWatchingActivity;

		// A null list becomes an empty one without allocating the per-position arrays. getCount
		// then returns 0, so no tile is built until setEpisodes supplies a list.
		if (episodes == null) {
			this.episodes = new ArrayList<>();
		}
		else {
			setEpisodes(episodes);
		}
		this.compactMode = compactMode;
		this.downloadListener = downloadListener;
		this.removeListener = removeListener;
	}

	@Override
	public int getCount() {
		if (episodes == null || episodes.isEmpty()) {
			return 0;
		} else {
			return episodes.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// No item objects are exposed; callers use getEpisodes, and the id is the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The screen width is re-read for every tile, so the grid follows the current width.
		// compactMode is passed to the helper when measuring.
		deviceHelper = new DialogHelper((Activity) context);
		gridWidth = deviceHelper.getScreenWidth(compactMode);

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new tile is inflated on every call and convertView is not reused. Listeners and the
		// position's animation listener slot are therefore bound afresh each time.
		final View rowTile = inflater.inflate(R.layout.watchlist_grid_item, null);

		final SmallEpisodeViewModel mediaEpisode = episodes.get(position);
		int episodeId = 0;
		for (SmallEpisodeViewModel episode : episodes) {
			episodeId = episode.getEpisodeId();
			if (episodeId == mediaEpisode.getEpisodeId()) {
				break;
			}
		}

		RelativeLayout mainLl = rowTile.findViewById(R.id.rl_images);
		// Example on a phone with gridWidth 1080: two columns, padding round(1080 * 0.1 / 6) = 18,
		// itemWidth (1080 - 108) / 2 = 486, and height 486 * 36 / 64 = 273 with integer division,
		// a 16:9 card. A tablet gets three columns and eight padding slots.
		int columNber = deviceHelper.isTablet() ? 3 : 2;
		int columnPadding = (int) Math.round(gridWidth * 0.1 / (2 + (2 * columNber)));
		int itemWidth = Math.round((gridWidth - (columnPadding * (2 + (2 * columNber)))) / columNber);
		int cardHeight = Math.round((itemWidth * 36) / 64);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(itemWidth, cardHeight);

		final ImageView imageGrid = rowTile.findViewById(R.id.iv_episode);
		imageGrid.setScaleType(ImageView.ScaleType.FIT_XY);
		imageGrid.setLayoutParams(param);
		final RequestOptions glideOptions = new RequestOptions().placeholder(R.drawable.ic_placeholder_land).priority(Priority.HIGH);
		Glide.with(context).load(mediaEpisode.getTrueImageUrl()).transition(DrawableTransitionOptions.withCrossFade()).apply(glideOptions).into(imageGrid);

		TriangleLabelView episodeLabel = rowTile.findViewById(R.id.tv_episodeNum);
		episodeLabel.setPrimaryText(Integer.toString(mediaEpisode.getEpisodeNumber()));
		final ProgressBar progressBar = rowTile.findViewById(R.id.progressWatchingBar);
		final LinearLayout layout_noProgressBar = rowTile.findViewById(R.id.layout_noProgressBar);

		Integer playTime = mediaEpisode.getPlayTime();
		Integer duration = mediaEpisode.getDuration();

		// Zero playtime or duration hides the bar, which also keeps the division below from
		// dividing by zero. Otherwise the percentage uses integer math, so 300 of 1200 gives 25.
		if (playTime == 0 || duration == 0) {
			progressBar.setVisibility(View.GONE);
			layout_noProgressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setProgress((playTime * 100) / duration);
			progressBar.setVisibility(View.VISIBLE);
			layout_noProgressBar.setVisibility(View.GONE);
		}

		TextView eptitle = rowTile.findViewById(R.id.tv_episodeTitle);
		eptitle.setText(mediaEpisode.getShow().getName());
		eptitle.setTypeface(((WelleliaActivity) context).mediumTypeface);

		LinearLayout llTags = rowTile.findViewById(R.id.layout_tags);
		ArrayList<LinearLayout> newTextViews = new ArrayList<>();
		ArrayList<TextView> allTextViews = new ArrayList<>();
		ArrayList<ImageView> imageViews = new ArrayList<>();
		ArrayList<Tags> tags = mediaEpisode.getTags();

		int margRight = (int) (10 * context.getResources().getDisplayMetrics().density);
		llTags.removeAllViews();

		// The actions button opens the play, details and remove popup built by showActionsMenu for
		// this tile's episode.
		LinearLayout layoutDtr = rowTile.findViewById(R.id.ll_actions_menu);
		layoutDtr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionsMenu(v, mediaEpisode, rowTile);
			}
		});

		if (tags != null && !tags.isEmpty()) {
			TextView textView;

			for (Tags tag : tags) {
				// Tags without a name are skipped even if they carry text or an icon.
				if (tag.getName() == null) {
					continue;
				}

				// Icon tags map to one of five drawables. An unknown icon code leaves drawable at
				// 0 and adds nothing.
				if (tag.isIcon()) {
					int drawable = 0;
					if (tag.getIcon().contentEquals("20")) {
						drawable = R.drawable.ic_icon_20;
					} else if (tag.getIcon().contentEquals("51")) {
						drawable = R.drawable.ic_icon_51;
					} else if (tag.getIcon().contentEquals("hd")) {
						drawable = R.drawable.ic_icon_hd;
					} else if (tag.getIcon().contentEquals("720")) {
						drawable = R.drawable.ic_icon_720;
					} else if (tag.getIcon().contentEquals("4k")) {
						drawable = R.drawable.ic_icon_4k;
					}

					// Add tag if we have a valid resource
					if (drawable != 0) {
						Drawable vdrawable = ContextCompat.getDrawable(context, drawable);
						vdrawable.setColorFilter(ContextCompat.getColor(context, R.color.show_detail_text), PorterDuff.Mode.MULTIPLY);
						ImageView iv_tag = new ImageView(context);
						// The icon height is in raw pixels, 38 on tablets and 36 otherwise, and
						// adjustViewBounds derives the width.
						LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, deviceHelper.isTablet() ? 38 : 36);
						lparams.setMargins(0, 0, margRight, 0);
						iv_tag.setLayoutParams(lparams);
						iv_tag.setImageDrawable(vdrawable);
						iv_tag.setAdjustViewBounds(true);
						imageViews.add(iv_tag);
					}
				} else {
					textView = new TextView(context);
					LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lparams.setMargins(0, 0, margRight, 0);
					textView.setLayoutParams(lparams);
					textView.setText(tag.getText());
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, deviceHelper.isTablet() ? 16 : 12);
					textView.setTextColor(ContextCompat.getColor(context, R.color.show_detail_text));
					allTextViews.add(textView);
				}
			}

			// All text tags are added before all icon tags, whatever their order in the list.
			for (TextView singleView : allTextViews) {
				llTags.addView(singleView);
			}

			for (ImageView singleView : imageViews) {
				llTags.addView(singleView);
			}

			// The row hides when every tag was skipped or unmapped.
			if (allTextViews.isEmpty() && imageViews.isEmpty()) {
				llTags.setVisibility(View.GONE);
			} else {
				llTags.setVisibility(View.VISIBLE);
			}
		}
		else {
			llTags.setVisibility(View.GONE);
		}

		/******************* DTR Layout ***********************************/

		final ProgressBar dtrProgress = rowTile.findViewById(R.id.pb_dtr);
		final LottieAnimationView downloadAnimLayout = rowTile.findViewById(R.id.download_anim_view);
		final ImageView dtrIcon = rowTile.findViewById(R.id.iv_dtr);
		dtrProgress.setProgress(0);
		// Fills this position's slot so DownloadClickListener can attach it. Because tiles are
		// rebuilt on each getView, the slot holds the listener of the latest tile for that
		// position.
		animationListeners[position] = new DownloadAnimationListener(this, dtrProgress, downloadAnimLayout, position, dtrIcon);
		dtrIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDownloadMenu(v, mediaEpisode, dtrProgress, downloadAnimLayout, dtrIcon, position);
			}
		});
		downloadAnimLayout.setOnClickListener(new DownloadClickListener(this, position, downloadAnimLayout, mediaEpisode, dtrIcon, dtrProgress));
		// Only episodes with dtr available get their download state drawn here. The record passed
		// is null when the downloader has none.
		if (mediaEpisode.isDtrAvailable()) {
			WakaDownloadData existingDownload = WakaDownloader.getInstance().getDownloadData(mediaEpisode.getEpisodeId());
			downloadListener.bindDownloadState(existingDownload, dtrProgress, downloadAnimLayout, dtrIcon);
		}

		// Tapping the image plays the episode, then redraws the download controls from the
		// downloader's current record, if any.
		mainLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((WelleliaActivity) context).playEpisode((Activity) context, mediaEpisode.getEpisodeId(), mediaEpisode.getPlayTime(), mediaEpisode.getDuration(), mediaEpisode.getTags(), mediaEpisode.isAlreadyBought(), mediaEpisode.isHaveFree(), mediaEpisode.isHaveSVOD());
				WakaDownloadData downloadData = WakaDownloader.getInstance().getDownloadData(mediaEpisode.getEpisodeId());
				if (downloadData != null) {
					downloadListener.bindDownloadState(downloadData, dtrProgress, downloadAnimLayout, dtrIcon);
				}
			}
		});

		rowTile.setTag("watchlist-item-" + position);
		return rowTile;
	}

	/**
	 * Returns the live array, so callers read and change the same flags the listeners use.
	 */
	public Boolean[] getDownloadFlags() {
		return downloadFlags;
	}

	public ArrayList<SmallEpisodeViewModel> getEpisodes() {
		return episodes;
	}

	public void showActionsMenu(View view, final SmallEpisodeViewModel episode, final View rowTile) {
		PopupMenu popup = new PopupMenu(context, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.episode_actions_menu, popup.getMenu());
		popup.getMenu().findItem(R.id.action_play).setVisible(true);
		popup.getMenu().findItem(R.id.action_commentary).setVisible(true);
		popup.getMenu().findItem(R.id.action_informations).setVisible(true);
		popup.getMenu().findItem(R.id.action_remove_watchlist).setVisible(true);

		// The download views are looked up from the tile so that playing from this menu can redraw
		// them.
		final ProgressBar dtrProgress = rowTile.findViewById(R.id.pb_dtr);
		final LottieAnimationView downloadAnimLayout = rowTile.findViewById(R.id.download_anim_view);
		final ImageView dtrIcon = rowTile.findViewById(R.id.iv_dtr);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_play) {
					((WelleliaActivity) context).playEpisode((Activity) context, episode.getEpisodeId(), episode.getPlayTime(), episode.getDuration(), episode.getTags(), episode.isAlreadyBought(), episode.isHaveFree(), episode.isHaveSVOD());
					WakaDownloadData downloadData = WakaDownloader.getInstance().getDownloadData(episode.getEpisodeId());
					if (downloadData != null) {
						downloadListener.bindDownloadState(downloadData, dtrProgress, downloadAnimLayout, dtrIcon);
					}
				} else if (item.getItemId() == R.id.action_commentary) {
					// Opens EpisodeDetailActivity with the episode's id, progress, ownership,
					// access flags and tags as extras, sliding in from the left.
					Intent intent = new Intent(context, EpisodeDetailActivity.class);
					intent.putExtra("episodeId", episode.getEpisodeId());
					intent.putExtra("episodePlaytime", episode.getPlayTime());
					intent.putExtra("episodeDuration", episode.getDuration());
					intent.putExtra("userHasBought", episode.isAlreadyBought());
					intent.putExtra("episodeHaveFree", episode.isHaveFree());
					intent.putExtra("episodeHaveSVOD", episode.isHaveSVOD());
					intent.putParcelableArrayListExtra("episodeTags", episode.getTags());
					((WelleliaActivity) context).startActivity(intent);
					((WelleliaActivity) context).overridePendingTransition(R.anim.left_in, R.anim.stay);
				} else if (item.getItemId() == R.id.action_informations) {
					int showId = episode.getShowId();
					Bundle b = new Bundle();
					Intent intent = new Intent(context, ShowDetailActivity.class);
					intent.putExtra("idShowItem", showId);
					intent.putExtra("title", episode.getShow().getName());
					((WelleliaActivity) context).startActivity(intent);
					((WelleliaActivity) context).overridePendingTransition(R.anim.left_in, R.anim.stay);
				} else if (item.getItemId() == R.id.action_remove_watchlist) {
					// Removal goes through removeFromWatchlist, whose callback updates the list
					// once the server replies OK.
					removeFromWatchlist(episode);
				}

				return true;
			}
		});

		popup.show();
	}

	/**
	 * Builds the download popup from the episode's current download record. Each branch may make
	 * one item visible itself and leaves another in dtrItem, which is shown after the branch. For
	 * example, a failed download shows try again plus cancel, and no record shows only try again.
	 */
	public void showDownloadMenu(View view, SmallEpisodeViewModel currentEpisode, ProgressBar dtrProgress, LottieAnimationView downloadAnim, ImageView dtrIcon, int position) {
		PopupMenu popup = new PopupMenu(context, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.dtr_actions, popup.getMenu());

		// Check for existing download
		WakaDownloadData dtrData = WakaDownloader.getInstance().getDownloadData(currentEpisode.getEpisodeId());

		MenuItem dtrItem;
		if (dtrData != null) {
			// Licence status 2: offer renewal
			if (dtrData.getLicenseExpirationStatus() == 2) {
				popup.getMenu().findItem(R.id.dtr_action_renew_licence).setVisible(true);
				dtrItem = popup.getMenu().findItem(R.id.dtr_action_delete_download);
			} else {
				// Queued downloads offer resume all when the downloader is paused and pause all
				// otherwise, and downloading offers pause all; both also offer cancel. Completed
				// offers play and delete.
				switch (dtrData.downloadState) {
					case Download.STATE_FAILED:
						dtrItem = popup.getMenu().findItem(R.id.dtr_action_try_again);
						dtrItem.setVisible(true);
						dtrItem = popup.getMenu().findItem(R.id.dtr_action_cancel_download);
						break;
					case Download.STATE_QUEUED:
						if (WakaDownloader.getInstance().isPaused()) {
							dtrItem = popup.getMenu().findItem(R.id.dtr_action_resume_all);
						} else {
							dtrItem = popup.getMenu().findItem(R.id.dtr_action_pause_all);
						}
						dtrItem.setVisible(true);
						dtrItem = popup.getMenu().findItem(R.id.dtr_action_cancel_download);
						break;
					case Download.STATE_DOWNLOADING:
						dtrItem = popup.getMenu().findItem(R.id.dtr_action_pause_all);
						dtrItem.setVisible(true);
						dtrItem = popup.getMenu().findItem(R.id.dtr_action_cancel_download);
						break;
					case Download.STATE_COMPLETED:
						popup.getMenu().findItem(R.id.dtr_action_play).setVisible(true);
						dtrItem = popup.getMenu().findItem(R.id.dtr_action_delete_download);
						break;
					default:
						// No menu for other states
						return;
				}
			}
		} else {
			dtrItem = popup.getMenu().findItem(R.id.dtr_action_try_again);
		}
		dtrItem.setVisible(true);

		// The record read above is handed to the click listener as its snapshot, so its actions
		// use the state seen when the menu opened.
		popup.setOnMenuItemClickListener(new DownloadMenuItemClickListener(this, dtrData, dtrProgress, downloadAnim, dtrIcon, currentEpisode, position));
		popup.show();
	}

	/**
	 * Replaces the list and, when it is non-empty, reallocates both per-position arrays at its
	 * size with every flag false, dropping all stored listeners. An empty or null list keeps the
	 * previous arrays.
	 */
	public void setEpisodes(ArrayList<SmallEpisodeViewModel> episodes) {
		this.episodes = episodes;

		if (episodes != null && !episodes.isEmpty()) {
			animationListeners = new Animator.AnimatorListener[episodes.size()];
			downloadFlags = new Boolean[episodes.size()];
			Arrays.fill(downloadFlags, false);
		}
	}

	/**
	 * Called after an episode is removed from the list following a server reply of OK.
	 */
	public interface EpisodeRemovedListener {

		void onEpisodeRemoved();
	}

	/**
	 * Draws a row's download progress, animation and state icon for a download record. It is
	 * called from getView, both menus and the renewal runnable.
	 */
	public interface DownloadStateListener {

		void bindDownloadState(WakaDownloadData data, ProgressBar dtrProgress, LottieAnimationView downloadAnim, ImageView stateIcon);
	}

}
