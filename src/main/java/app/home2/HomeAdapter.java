/*
 * Builds the home screen's RecyclerView rows from a mixed list of objects. getItemViewType maps
 * each item's class, and a label's colour, to an integer code; onCreateViewHolder inflates a
 * layout and holder for that code; onBindViewHolder casts the holder back and dispatches to a bind
 * method that casts the item back. Row sizes come from the screen width and tablet flag that
 * DialogHelper supplies. Each pager row kind reuses one adapter made in the constructor. Follow
 * taps go through toggleFollow, whose noRequestPending gate the web client callbacks reopen.
 */
package app.home2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelia.wakanimapp.test.override.rd.AnimationType;

import app.dialogs.DialogHelper;

import com.squareup.picasso.Callback;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.HomeFragment;
import com.wellelia.wakanimapp.test.ShowDetailActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.override.InfiniteViewPager;
import com.wellelia.wakanimapp.test.override.rd.PageIndicatorView;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.ArrayList;
import java.util.List;

import jp.shts.android.library.TriangleLabelView;

import wakanimapp.wakanimapp.R;

/**
 * As a DownloadHandler it forwards startDownload calls to the DownloadListener given at
 * construction.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements EpisodeCarouselAdapter.DownloadHandler {
	/**
	 * Pager of the most recently bound banner row; each bindBanner overwrites it.
	 */
	private InfiniteViewPager bannerPager;
	/**
	 * Pager of the most recently bound extended slider row.
	 */
	private InfiniteViewPager sliderPager;
	/**
	 * Written by bindDiscover on every bind of a discover row.
	 */
	private int catalogCount;
	/**
	 * ListView of the last bound popular row, if its layout has one.
	 */
	private ListView popularList;
	/**
	 * Gate for watchlist requests: toggleFollow closes it before sending, and FollowCallback or
	 * UnfollowCallback reopen it when the reply is handled, so at most one request started by
	 * toggleFollow is in flight.
	 */
	boolean noRequestPending = true;
	// this is the dataset this adapter will display to user
	private List<Object> items;
	/**
	 * Package-visible so the callbacks and dialog listeners can check it, show dialogs on it and
	 * finish it.
	 */
	Activity activity;
	/**
	 * One instance shared by every banner row; each bind re-points it at that row's pager and
	 * episodes.
	 */
	private BannerPagerAdapter bannerAdapter;
	/**
	 * Both slider managers are built the same way: primary serves LatestEpisodeList rows (type 4),
	 * secondary serves FreeEpisodeList rows (type 11).
	 */
	private UserSessionManager primarySliderAdapter;
	private UserSessionManager secondarySliderAdapter;
	/**
	 * The extended slider adapter is the only one given the removal listener.
	 */
	private ShowcaseEpisodeView extendedSliderAdapter;
	private DownloadListener downloadListener;
	private WelleliaWebClient webClient;
	/**
	 * Source of the screen width and the tablet flag used by all the size calculations.
	 */
	private DialogHelper settings;
	/**
	 * Read once in the constructor and reused by every bind, apart from bindFeatured, which asks
	 * settings again.
	 */
	private int screenWidth;

	/**
	 * Receives download requests passed on by startDownload, together with the carousel's progress
	 * bar, animation view and image view.
	 */
	public interface DownloadListener {

		void onDownload(WakaDownloadData wakaDownloadData, ProgressBar progressBar, LottieAnimationView view, ImageView imageView);

	}

	/**
	 * The fragment must already be attached, because getActivity is read here and cast to
	 * FragmentActivity. Later binds also cast it to WelleliaActivity for its typefaces.
	 */
	public HomeAdapter(List<Object> myDataset, HomeFragment homeFragmentRef, DownloadListener downloadListener,
					   User user,
					   EpisodeCarouselAdapter.RemovalListener sliderCallback) {
		// The caller's list is kept by reference, so the caller's later changes are what the binds
		// read.
		items = myDataset;
		activity = homeFragmentRef.getActivity();
		bannerAdapter = new BannerPagerAdapter((FragmentActivity) activity);
		primarySliderAdapter = new UserSessionManager(activity, this, user);
		secondarySliderAdapter = new UserSessionManager(activity, this, user);
		extendedSliderAdapter = new ShowcaseEpisodeView(activity, this, user);
		extendedSliderAdapter.setRemovalListener(sliderCallback);
		this.downloadListener = downloadListener;
		webClient = new WelleliaWebClient(activity);
		// screen width used to size the rows
		settings = new DialogHelper( activity);
		screenWidth = settings.getScreenWidth();
	}

	/**
	 * Sends one watchlist change for the show: a removal if it is followed now, an addition
	 * otherwise. It does nothing while a request is pending or when the show id is 0. The flag is
	 * not changed here; the callback flips it on success and redraws b.
	 */
	final void toggleFollow(Button b, CatalogueShow show) {
		int idShowItem = show.getIdShowItem();
		if (noRequestPending && idShowItem != 0) {
			noRequestPending = false;
			if (show.isFollowedByMe()) {
				// A followed show is removed, and the reply goes to FollowCallback.
				webClient.deleteFromWatchlist(idShowItem, new FollowCallback(this, b, show));
			} else {
				// A show that is not followed is added, and the reply goes to UnfollowCallback.
				webClient.addToWatchlist(idShowItem, new UnfollowCallback(this, b, show));
			}
		}
	}

	/**
	 * Sizes the banner pager from the screen width, then points the shared bannerAdapter and the
	 * page indicator at the row's episodes.
	 */
	private void bindBanner(SliderViewHolder vh, int position) {
		EpisodeListHolder banner = (EpisodeListHolder) items.get(position);
		if (banner != null) {
			bannerPager = vh.getSlider();
			ViewGroup.LayoutParams pagerLayout = bannerPager.getLayoutParams();
			// Example for a 1080 px screen: gutter = round(13.5) = 14, and cardWidth = (1080 -
			// 112) / 3 = 322 by integer division before Math.round.
			int gutter = (int) Math.round((screenWidth * 0.1) / 8);
			int cardWidth = Math.round(((screenWidth - gutter * 8) / 3));
			pagerLayout.width = screenWidth;
			// Phone height: screenWidth * 0.556 plus banner_content_height twice plus wpb_height.
			// For 1080 px the first term is 600.48, and the int cast truncates the whole sum.
			pagerLayout.height = (int) (screenWidth * 0.556 + activity.getResources().getDimension(R.dimen.banner_content_height) + activity.getResources().getDimension(R.dimen.banner_content_height) + activity.getResources().getDimension(R.dimen.wpb_height));
			if (settings.isTablet()) {
				pagerLayout.width = screenWidth;
				// On tablets the image part uses the third-width card instead (322 * 0.556 =
				// 179.03 for 1080 px), plus one two-line and one single content height.
				pagerLayout.height = (int) (cardWidth * 0.556 + activity.getResources().getDimension(R.dimen.banner_content_2_lines_height) + activity.getResources().getDimension(R.dimen.banner_content_height) + activity.getResources().getDimension(R.dimen.wpb_height));
			}
			PageIndicatorView indicator = vh.getPagerIndicator();
			bannerAdapter.setEpisodes(banner.episodes);
			bannerAdapter.setSlider(bannerPager);
			bannerAdapter.setSliderWidth(screenWidth);
			bannerPager.setAdapter(bannerAdapter);
			indicator.setSelectedColor(ContextCompat.getColor(activity, R.color.colorSecondary));
			indicator.setUnselectedColor(ContextCompat.getColor(activity, R.color.news_arrow));
			indicator.setAnimationType(AnimationType.SWAP);
			// The count is read from bannerAdapter only after setEpisodes has given it this row's
			// episodes.
			indicator.setCount(bannerAdapter.getSlideCount());
		}
	}

	/**
	 * Fills the large featured card: an image sized from the screen width, a follow button wired
	 * to toggleFollow, and the resume button's text.
	 */
	private void bindFeatured(ActionsViewHolder vh, int position) {
		final CatalogueShow show = ((ShowHolder) items.get(position)).getShow();
		ImageView image = vh.getImage();
		final Button watchlistButton = vh.getWatchlistButton();
		final Button resumeButton = vh.getResumeButton();
		Button actionsMenuButton = vh.getActionsMenuButton();
		// The cast requires the activity to be a WelleliaActivity.
		watchlistButton.setTypeface(((WelleliaActivity) activity).regularTypeface);
		actionsMenuButton.setTypeface(((WelleliaActivity) activity).regularTypeface);
		actionsMenuButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_menu_action_hor),null,null,null);
		vh.getLayout();
		// Height is 450/360 of the width from settings.getScreenWidth(true). The multiply runs
		// before the integer divide, so 1080 gives 1350 and 361 gives 451.
		int height = settings.getScreenWidth(true)*450/360;
		image.setMinimumHeight(height);
		image.getLayoutParams().height = height;
		// The high-quality URL is tried first; onError loads the standard URL into the same view
		// with the same placeholder.
		Picasso.get().load(show.getTrueHQImageUrl(true))
				.placeholder(ContextCompat.getDrawable(activity, R.drawable.ic_placeholder_portrait))
				.into(image, new Callback() {
							@Override public void onError(Exception e) {
								// fall back to the standard quality image
								Picasso.get().load(show.getTrueImageUrl())
										.placeholder(ContextCompat.getDrawable(activity, R.drawable
												.ic_placeholder_portrait)).into(image);

							}

							@Override public void onSuccess() {

							}
						}
				);
			// The icon follows the current flag: minus heart when followed, plus heart otherwise.
			// The follow callbacks redraw it the same way.
			watchlistButton.setCompoundDrawablesWithIntrinsicBounds(
					show.isFollowedByMe()
							?ContextCompat.getDrawable(activity, R.drawable.ic_heart_moins)
							:ContextCompat.getDrawable(activity, R.drawable.ic_heart_plus)
			, null, null, null);
		// The click passes this row's own button, so the callback redraws the view that was
		// tapped.
		watchlistButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						toggleFollow(watchlistButton, show);
					}
				});
		resumeButton.setText(activity.getString(R.string.resume_watching_play));
	}

	/**
	 * Uses the same sizing as bindSliderPager but drives extendedSliderAdapter. It is the only
	 * bind that turns on the indicator's dynamic count.
	 */
	private void bindExtendedSlider(SliderViewHolder2 vh, int position) {
		ExtendedEpisodeList slider = (ExtendedEpisodeList) items.get(position);
		if (slider != null) {
			// Kept in the sliderPager field, unlike bindSliderPager, which uses a local pager.
			sliderPager = vh.getSlider();
			ViewGroup.LayoutParams pagerLayout = sliderPager.getLayoutParams();
			int gutter = (int) Math.round((screenWidth * 0.1) / 8);
			int cardWidth = Math.round(((screenWidth - gutter * 8) / 3));
			pagerLayout.width = screenWidth;
			pagerLayout.height = (int) (screenWidth * 0.556 + activity.getResources().getDimension(R.dimen.banner_content_height_with_padding) + activity.getResources().getDimension(R.dimen.banner_content_height_with_padding) + activity.getResources().getDimension(R.dimen.wpb_height));
			if (settings.isTablet()) {
				pagerLayout.width = screenWidth;
				pagerLayout.height = (int) (cardWidth * 0.556 + activity.getResources().getDimension(R.dimen.banner_content_2_lines_height_with_padding) + activity.getResources().getDimension(R.dimen.banner_content_height_with_padding) + activity.getResources().getDimension(R.dimen.wpb_height));
			}
			PageIndicatorView indicator = vh.getPageIndicator();
			extendedSliderAdapter.setEpisodes(slider.items);
			extendedSliderAdapter.setViewPager(sliderPager);
			extendedSliderAdapter.setItemWidth(screenWidth);
			sliderPager.setAdapter(extendedSliderAdapter);
			indicator.setSelectedColor(ContextCompat.getColor(activity, R.color.colorSecondary));
			indicator.setUnselectedColor(ContextCompat.getColor(activity, R.color.news_arrow));
			indicator.setAnimationType(AnimationType.SWAP);
			// The page count is read after setEpisodes has given the adapter this row's items.
			indicator.setCount(extendedSliderAdapter.getPageCount());
			indicator.setDynamicCount(true);
		}
	}

	/**
	 * Rebuilds the horizontal discover row from scratch: it removes the old children, then
	 * inflates one card per show with its own click handler, size, image, title and rating.
	 */
	private void bindDiscover(ScrollRowViewHolder vh, int position) {
		ShowList list = (ShowList) items.get(position);
		if (list != null) {
			vh.getScrollView();
			LinearLayout container = vh.getScrollContainer();
			container.removeAllViews();
			container.setVerticalGravity(Gravity.TOP);
			ArrayList<CatalogueShow> shows = list.shows;
			// Reset on every bind, counted up once per card, then divided by three after the loop.
			catalogCount = 0;
			int i = 0;
			for (final CatalogueShow show : shows) {
				LinearLayout element = (LinearLayout) LayoutInflater.from(activity)
						.inflate(R.layout.home_catalog_item, null,
								true);
				// Opens the show's detail screen. A redirect id replaces the show's own id unless
				// it is null or -1.
				element.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						int id = show.getIdShowItem();
						if (show.getRedirectToShowItem() != null && show.getRedirectToShowItem() != -1)
							id = show.getRedirectToShowItem();
						Bundle bundle = new Bundle();
						Intent myIntent = new Intent(activity, ShowDetailActivity.class);
						myIntent.putExtra("idShowItem", id);
						myIntent.putExtra("title", show.getName());
						// The cast requires a FragmentActivity, as in the constructor.
						Activity act = (FragmentActivity) activity;
						act.startActivity(myIntent);
						act.overridePendingTransition(R.anim.left_in, R.anim.stay);
					}
				});
				LinearLayout item = element.findViewById(R.id.catalogGridItemLayout);
				item.setOrientation(LinearLayout.VERTICAL);
				TextView textView;
				int numCols;
				// Tablets size cards for four columns, phones for two.
				if (settings.isTablet()) {
					numCols = 4;
				}else{
					numCols = 2;
				}

				// Phone example, 1080 px and 2 columns: gutter = round(108 / 6) = 18, cardWidth =
				// round(972 / 2.3) = 423, cardHeight = 423 * 35 / 24 = 616 by integer division.
				// Dividing by numCols + 0.3 makes numCols cards plus the reserved gutters fill all
				// but about 0.3 of a card width.
				int gutter = (int) Math.round((screenWidth * 0.1) / (numCols * 2+ 2));
				int cardWidth = (int) Math.round((screenWidth - (numCols * 2+ 2) * gutter) / (numCols + 0.3));
				int cardHeight = Math.round((cardWidth * 35 / 24));
				LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(cardWidth,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The first card gets a double left margin and the last a double right one. With a
				// single show only the first-card branch applies.
				if (i == 0) {
					llParam.setMargins(gutter * 2, 0, gutter, 0);
				}else if(i == shows.size()-1){
					llParam.setMargins(gutter, 0, gutter * 2, 0);
				}else{
					llParam.setMargins(gutter, 0, gutter, 0);
				}
				item.setLayoutParams(llParam);

				ImageView imageView = element.findViewById(R.id.imageView);
				LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(cardWidth,
						cardHeight);
				
				// FIT_XY stretches the image to the fixed card size set just below.
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(imgParam);
				RequestOptions options = new RequestOptions()
						.placeholder(ContextCompat.getDrawable(activity, R.drawable.ic_placeholder_portrait))
						.priority(Priority.HIGH);
				Glide.with(activity)
						.load(show.getTrueImageUrl())
						.transition(DrawableTransitionOptions.withCrossFade())
						.apply(options)
						.into(imageView);
				textView = element.findViewById(R.id.textView);
				// 18 dip on tablets, 11 dip on phones, as in bindPopular.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, settings.isTablet()? (float) 18.0 :(float) 11.0);
				textView.setTypeface(null, Typeface.BOLD);
				textView.setTextColor(Color.BLACK);
				textView.setText(show.getName());
				RatingBar ratingBar = element.findViewById(R.id.rating_pop);
				ratingBar.setRating(show.getRating());
				container.addView(element);
				catalogCount++;
				i++;
			}
			// Integer division happens before the round, so 7 shows give 2 and 2 shows give 0.
			catalogCount = Math.round(catalogCount/3);
		}
	}

	/**
	 * Binds a LatestEpisodeList row. The type-11 FreeEpisodeList row calls bindSliderPager
	 * directly with true.
	 */
	private void bindSlider(SliderViewHolder2 vh, int position) {
		bindSliderPager(vh, position, false);
	}

	/**
	 * Shared binder for the two episode carousels. When isFirstSlider is true it takes
	 * FreeEpisodeList items and secondarySliderAdapter; otherwise LatestEpisodeList items and
	 * primarySliderAdapter. A flag that does not match the item's class makes the cast throw
	 * ClassCastException.
	 */
	private void bindSliderPager(SliderViewHolder2 vh, int position, boolean isFirstSlider) {
		EpisodeInfoList slider;
		if (isFirstSlider) {
			slider = (FreeEpisodeList) items.get(position);
		}else{
			slider = (LatestEpisodeList) items.get(position);
		}
		if (slider != null) {
			EpisodeCarouselAdapter adapter = primarySliderAdapter;
			if (isFirstSlider) {
				adapter = secondarySliderAdapter;
			}
			InfiniteViewPager sliderPager = vh.getSlider();
			ViewGroup.LayoutParams pagerLayout = sliderPager.getLayoutParams();
			int gutter = (int) Math.round((screenWidth * 0.1) / 8);
			int cardWidth = Math.round(((screenWidth - gutter * 8) / 3));
			pagerLayout.width = screenWidth;
			// Same formula as bindBanner but with the _with_padding heights, so the same width
			// gives a different height.
			pagerLayout.height = (int) (screenWidth * 0.556+ activity.getResources().getDimension(R.dimen.banner_content_height_with_padding)+ activity.getResources().getDimension(R.dimen.banner_content_height_with_padding) + activity.getResources().getDimension(R.dimen.wpb_height));
			if (settings.isTablet()) {
				pagerLayout.width = screenWidth;
				pagerLayout.height = (int) (cardWidth * 0.556+ activity.getResources().getDimension(R.dimen.banner_content_2_lines_height_with_padding)+ activity.getResources().getDimension(R.dimen.banner_content_height_with_padding) + activity.getResources().getDimension(R.dimen.wpb_height));
			}
			PageIndicatorView indicator = vh.getPageIndicator();
			// Each bind replaces the shared adapter's episodes, so the last bound row of a kind
			// decides what that adapter holds.
			adapter.setEpisodes(slider.items);
			adapter.setViewPager(sliderPager);
			adapter.setItemWidth(screenWidth);
			sliderPager.setAdapter(adapter);
			indicator.setSelectedColor(ContextCompat.getColor(activity, R.color.colorSecondary));
			indicator.setUnselectedColor(ContextCompat.getColor(activity, R.color.news_arrow));
			indicator.setAnimationType(AnimationType.SWAP);
			indicator.setCount(adapter.getPageCount());
		}
	}

	/**
	 * Fills both views the popular layout may hold: a ListView that is resized to show every row,
	 * and a horizontal strip of ranked cards. Either one is skipped when the holder lacks it.
	 */
	private void bindPopular(PopularShowsViewHolder vh, int position) {
		ShowListBase list = (ShowListBase) items.get(position);
		if (list != null) {
			popularList = vh.getListView();
			HorizontalScrollView scroll = vh.getScrollView();
			ArrayList<CatalogueShow> shows = list.shows;
			if (popularList != null) {
				// A new PopularShowAdapter is made on every bind; the click handler reads shows
				// from it by position.
				final PopularShowAdapter adapter = new PopularShowAdapter(activity,shows);
				popularList.setAdapter(adapter);
				popularList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						Bundle bundle = new Bundle();
						Intent myIntent = new Intent(activity, ShowDetailActivity.class);
						// Unlike the cards, the list passes the show's own id and does not check
						// for a redirect.
						myIntent.putExtra("idShowItem", adapter.getShows().get(i).getIdShowItem());
						myIntent.putExtra("title", adapter.getShows().get(i).getName());
						Activity act = (FragmentActivity) activity;
						act.startActivity(myIntent);
						act.overridePendingTransition(R.anim.left_in, R.anim.stay);
					}
				});
				// Runs after setAdapter, because the helper measures the adapter's rows.
				setListViewHeightBasedOnChildren(popularList);
			}
			if (scroll != null) {
				LinearLayout container = scroll.findViewById(R.id.linear_scroll);
				container.removeAllViews();
				container.setVerticalGravity(Gravity.TOP);
				// 1-based rank of the show, also shown on its label
				int i = 1;
				for (final CatalogueShow show : shows) {
					String thumbnail = show.getTrueImageUrl();
					show.getClassification().getName();
					Float rating = show.getRating();
					LinearLayout element = (LinearLayout) LayoutInflater.from(activity)
							.inflate(R.layout.item_home_pop, null,
									true);
					// Always sized for four columns. For 1080 px: gutter = round(10.8) = 11 and
					// cardWidth = round(970 / 4.3) = 226.
					int gutter = (int) Math.round((screenWidth * 0.1) / (4 * 2 + 2));
					int cardWidth = (int) Math
							.round((screenWidth - (4 * 2 + 2) * gutter) / (4 + 0.3));
					Math.round((cardWidth * 35 / 24));
					LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(cardWidth,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// i starts at 1 here, so the last card is the one where i == shows.size().
					if (i == 1) {
						llParam.setMargins(gutter * 2, 0, gutter, 0);
					} else if (i == shows.size()) {
						llParam.setMargins(gutter, 0, gutter * 2, 0);
					} else {
						llParam.setMargins(gutter, 0, gutter, 0);
					}
					element.setLayoutParams(llParam);
					element.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View view) {
							int id = show.getIdShowItem();
							if (show.getRedirectToShowItem() != null && show
									.getRedirectToShowItem() != -1)
								id = show.getRedirectToShowItem();
							Bundle bundle = new Bundle();
							Intent myIntent = new Intent(activity, ShowDetailActivity.class);
							myIntent.putExtra("idShowItem", id);
							myIntent.putExtra("title", show.getName());
							Activity act = (FragmentActivity) activity;
							act.startActivity(myIntent);
							act.overridePendingTransition(R.anim.left_in, R.anim.stay);
						}
					});
					TextView textView;
					textView = element.findViewById(R.id.titre_pop);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							settings.isTablet() ? (float) 18.0 : (float) 11.0);
					textView.setTypeface(null, Typeface.BOLD);
					textView.setTextColor(Color.BLACK);
					String titreString = show.getName();
					// endInd starts len past curInd and walks back to a space; if none is found it
					// cuts hard at curInd + len. Example: a 45-character title with spaces at 12
					// and 33 becomes three trimmed lines, cut at 12 and 33.
					int len = 30;
					int curInd = 0;
					int endInd = len;
					// wrap long titles into lines of about len characters, breaking at spaces
					if (titreString.length() > len) {
						String titre_saut = "";
						while (true) {
							// charAt stays in range: the first endInd is len, which is below the
							// length, and later ones are used only when nextEnd was below the
							// length.
							if (titreString.charAt(endInd) != ' ' && endInd > curInd) {
								endInd--;
								continue;
							}
							// No space lies between curInd and endInd, so the word is cut after
							// len characters.
							if (endInd == curInd) {
								endInd = curInd + len;
							}
							titre_saut += titreString.substring(curInd, endInd).trim() + "\n";
							int nextEnd = endInd + len;
							// When another len characters would reach the end, the rest becomes
							// the last line without any search.
							if (nextEnd >= titreString.length()) {
								titreString = titre_saut + titreString.substring(endInd).trim();
								break;
							}
							curInd = endInd;
							endInd = nextEnd;
						}
					}
					textView.setText(titreString);

					TriangleLabelView labelView = (TriangleLabelView) element
							.findViewById(R.id.classement_num_pop);
					// The rank label shows the same counter that positions the card's margins.
					labelView.setPrimaryText(Integer.toString(i));
					RatingBar ratingBar = element.findViewById(R.id.rating_pop);
					ratingBar.setRating(rating);
					ImageView imageView = element.findViewById(R.id.image_pop);
					RequestOptions options = new RequestOptions()
							.placeholder(ContextCompat.getDrawable(activity, R.drawable.ic_placeholder_portrait))
							.priority(Priority.HIGH)
							;

					Glide.with(activity)
							.load(thumbnail)
							.transition(DrawableTransitionOptions.withCrossFade())
							.apply(options)
							.into(imageView);
					container.addView(element);
					i++;
				}
			}
		}
	}

	/**
	 * Shows the TextHolderBase item's text in the resubscribe row.
	 */
	private void bindResubscribe(ResubscribeViewHolder vh, int position) {
		TextHolderBase resub = (TextHolderBase) items.get(position);
		if (resub != null) {
			vh.getAboButton();
			TextView text = vh.getResubText();
			text.setText(resub.text);
		}
	}

	/**
	 * Used for every ColoredLabel type; the colour only picked the layout in onCreateViewHolder.
	 * The side margins are screenWidth * 0.1 / 4, which is 27 px on a 1080 px screen.
	 */
	private void bindTitle(TitleViewHolder vh, int position) {
		ColoredLabel label = (ColoredLabel) items.get(position);
		if (label != null) {
			TextView title = vh.getTitle();
			// The medium typeface is applied only when the activity has loaded one; otherwise the
			// layout's font stays.
			if (((WelleliaActivity) activity).mediumTypeface != null)
				title.setTypeface(((WelleliaActivity) activity).mediumTypeface);
			title.setText(label.text);
			RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			titleLayout.setMargins((int) Math.round((screenWidth * 0.1) / 4),0,(int) Math.round((screenWidth * 0.1) / 4),0);
			title.setLayoutParams(titleLayout);
		}
	}

	/**
	 * Sets the list's height to the sum of its rows' measured heights plus the dividers between
	 * them, so all rows fit at once. Example: three 100 px rows with a 2 px divider give 304.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			// pre-condition
			return;

		int totalHeight = 0;
		// Rows are measured at most as wide as the list once it has a width, so long titles wrap.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);

		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// view goes back in as the convertView, so an adapter that recycles rows can reuse one
			// view for every measurement.
			view = listAdapter.getView(i, view, listView);

			if (i == 0) {
				// Layout params are set only once, on the first row view, with the spec's width
				// and a wrap-content height.
				view.setLayoutParams(new ViewGroup.LayoutParams(View.MeasureSpec.getSize(desiredWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			// The height spec is unbounded, so each row reports its full height with wrapped text.
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

			totalHeight += view.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The count minus one gives the number of dividers between rows.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);

		listView.requestLayout();
	}

	/**
	 * Passes the carousel's download request and its views unchanged to the listener given at
	 * construction.
	 */
	@Override
	public void startDownload(WakaDownloadData wakaDownloadData, ProgressBar progressBar,
						   LottieAnimationView view, ImageView imageView) {
		downloadListener.onDownload(wakaDownloadData, progressBar, view, imageView);
	}

	// Adds item to the data set
	public void addItem(Object o) {
		// A null item or a null list is ignored. Nothing notifies the RecyclerView here.
		if (items != null && o != null) {
			items.add(o);
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Maps item classes to the codes that onCreateViewHolder and onBindViewHolder switch on, so
	 * the three must stay in step. The tests run in order, so an item that is an instance of
	 * several checked classes takes the first matching code.
	 */
	@Override
	public int getItemViewType(int position) {
		// The label colour picks one of four title layouts: WHITE_COLOR 6, GOLD_COLOR 7,
		// BIG_WHITE_COLOR 8, any other 0.
		if (items.get(position) instanceof ColoredLabel) {
			if (((ColoredLabel) items.get(position)).getColor() == ColoredLabel.TextColor.WHITE_COLOR) {
				return 6;
			}else if (((ColoredLabel) items.get(position)).getColor() == ColoredLabel.TextColor.BIG_WHITE_COLOR) {
				return 8;
			} else if (((ColoredLabel) items.get(position)).getColor() == ColoredLabel.TextColor.GOLD_COLOR) {
				return 7;
			} else {
				return 0;
			}
		} else if (items.get(position) instanceof EpisodeListHolder) {
			return 1;
		} else if (items.get(position) instanceof ShowList) {
			return 2;
		} else if (items.get(position) instanceof TextHolderBase) {
			return 3;
		} else if (items.get(position) instanceof FreeEpisodeList) {
			// FreeEpisodeList and LatestEpisodeList get separate codes so each binds with its own
			// slider adapter.
			return 11;
		} else if (items.get(position) instanceof LatestEpisodeList) {
			return 4;
		} else if (items.get(position) instanceof ShowListBase) {
			return 5;
		} else if (items.get(position) instanceof EmptyItem) {
			return 12;
		} else if (items.get(position) instanceof ExtendedEpisodeList) {
			return 10;
		} else if (items.get(position) instanceof ShowHolder) {
			return 9;
		} else {
			// A code of -1 reaches the default branch of both switches, which build and bind a
			// title block.
			return -1; // not supported type
		}

	}

	// Override RecyclerView.Adapter.onAttachedToRecyclerView here
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	/**
	 * Dispatches on the holder's own view type, so each cast relies on onCreateViewHolder having
	 * built that holder class for the code.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (viewHolder == null)
			return;
		switch (viewHolder.getItemViewType()) {

			case 0:
				// title blocks of any color
			case 6:
			case 7:
			case 8:
				bindTitle((TitleViewHolder) viewHolder, position);
				break;
			case 5:
				bindPopular((PopularShowsViewHolder) viewHolder, position);
				break;
			case 4:
				bindSlider((SliderViewHolder2) viewHolder, position);
				break;
			case 11:
				bindSliderPager((SliderViewHolder2) viewHolder, position, true);
				break;
			case 1:
				bindBanner((SliderViewHolder) viewHolder, position);
				break;

			case 2:
				bindDiscover((ScrollRowViewHolder) viewHolder, position);
				break;

			case 3:
				bindResubscribe((ResubscribeViewHolder) viewHolder, position);
				break;
			case 9:
				bindFeatured((ActionsViewHolder) viewHolder, position);
				break;
			// EmptyItem rows only hold layout and need no data.
			case 12:
				PlainViewHolder vh = (PlainViewHolder) viewHolder;
				break;
			case 10:
				bindExtendedSlider((SliderViewHolder2) viewHolder, position);
				break;

			default:
				bindTitle((TitleViewHolder) viewHolder, position);
				break;
		}

	}

	/**
	 * Types 4, 10 and 11 share the home_slider_extended_ep layout and SliderViewHolder2; they
	 * differ only in which bind method fills them.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// create a new view
		RecyclerView.ViewHolder vh;

		LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
		View v;
		switch (viewType) {
			case 0:
				v = inflater.inflate(R.layout.home_title_block, viewGroup, false);
				vh = new TitleViewHolder(v);
				break;
			case 5:
				v = inflater.inflate(R.layout.home_popul, viewGroup, false);
				vh = new PopularShowsViewHolder(v);
				break;
			case 4:
				v = inflater.inflate(R.layout.home_slider_extended_ep, viewGroup, false);
				vh = new SliderViewHolder2(v);
				break;
			case 10:
				v = inflater.inflate(R.layout.home_slider_extended_ep, viewGroup, false);
				vh = new SliderViewHolder2(v);
				break;
			case 11:
				v = inflater.inflate(R.layout.home_slider_extended_ep, viewGroup, false);
				vh = new SliderViewHolder2(v);
				break;
			case 9:
				v = inflater.inflate(R.layout.home_big_featured, viewGroup, false);
				vh = new ActionsViewHolder(v);
				break;
			case 2:
				v = inflater.inflate(R.layout.home_discover, viewGroup, false);
				vh = new ScrollRowViewHolder(v);
				break;
			case 6:
				v = inflater.inflate(R.layout.home_title_block_white_background, viewGroup, false);
				vh = new TitleViewHolder(v);
				break;
			case 7:
				v = inflater.inflate(R.layout.home_title_block_gold_background, viewGroup, false);
				vh = new TitleViewHolder(v);
				break;
			case 8:
				v = inflater.inflate(R.layout.home_title_block_big_white_background, viewGroup, false);
				vh = new TitleViewHolder(v);
				break;
			case 3:
				v = inflater.inflate(R.layout.home_resub, viewGroup, false);
				vh = new ResubscribeViewHolder(v);
				break;
			case 12:
				v = inflater.inflate(R.layout.home_empty, viewGroup, false);
				vh = new PlainViewHolder(v);
				break;
			case 1:
				v = inflater.inflate(R.layout.home_banner, viewGroup, false);
				vh = new SliderViewHolder(v);
				break;


			default:
				v = inflater.inflate(R.layout.home_title_block, viewGroup, false);
				vh = new TitleViewHolder(v);
				break;
		}
		return vh;
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		// Stops any animation still running on the row's view once it leaves the window.
		holder.itemView.clearAnimation();
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {

	}

	public BannerPagerAdapter getBannerAdapter() {
		return bannerAdapter;
	}

	public ShowcaseEpisodeView getExtendedSliderAdapter() {
		return extendedSliderAdapter;
	}

	/**
	 * Returns the same list the adapter binds from, not a copy.
	 */
	public List<Object> getItems() {
        return items;
    }

	/**
	 * The secondary manager drives FreeEpisodeList rows and the primary one drives
	 * LatestEpisodeList rows.
	 */
	public UserSessionManager getSecondarySliderAdapter() {
		return secondarySliderAdapter;
	}

	public UserSessionManager getPrimarySliderAdapter() {
		return primarySliderAdapter;
	}

	public void setHeaderVisible(boolean visible) {

	}
}
