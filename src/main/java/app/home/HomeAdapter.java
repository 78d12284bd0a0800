/*
 * Feeds a RecyclerView home screen from one shared list of mixed item objects. getItemViewType
 * turns each item's class, and for labels its color, into an int type. onCreateViewHolder inflates
 * a layout for that type, and onBindViewHolder casts the holder and hands the item to bindBanner,
 * bindCatalogueRow or bindTitle. Every size comes from a screen width read once in the
 * constructor, and each binder has its own tablet branch. The list is held by reference, and one
 * banner pager adapter is reused for every banner bind.
 */
package app.home;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.test.ShowDetailActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.override.InfiniteViewPager;
import com.wellelia.wakanimapp.test.override.rd.PageIndicatorView;

import java.util.List;

import app.dialogs.DialogHelper;

import app.home2.BannerPagerAdapter;
import app.home2.ColoredLabel;
import app.home2.EmptyItem;
import app.home2.EpisodeListHolder;
import app.home2.PlainViewHolder;
import app.home2.ScrollRowViewHolder;
import app.home2.ShowList;
import app.home2.SliderViewHolder;
import app.home2.TitleViewHolder;

import com.wellelia.wakanimapp.test.override.rd.AnimationType;

import wakanimapp.wakanimapp.R;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies the screen width and the tablet test that every binder uses to size its views.
     */
    private DialogHelper screen;
    /**
     * Read once at construction, so later width changes are not seen by this adapter.
     */
    private int screenWidth;
    /**
     * Held by reference, not copied; each entry must be a ColoredLabel, EpisodeListHolder,
     * ShowList or EmptyItem for the view-type mapping to hold.
     */
    private List<Object> items;
    private Activity activity;
    /**
     * One pager adapter shared by all banner binds; each bind replaces its episodes, slider and
     * width.
     */
    private BannerPagerAdapter bannerAdapter;
    private InfiniteViewPager bannerView;
    /**
     * Set by bindCatalogueRow from the last row it bound; see the calculation at the end of that
     * method.
     */
    private int rowCount;

    /**
     * The fragment should be attached here, since getActivity returns null otherwise, and the
     * activity is used by every binder and click handler.
     */
    public HomeAdapter(List<Object> items, Fragment fragment) {
        this.items = items;
        activity = fragment.getActivity();

        bannerAdapter = new BannerPagerAdapter(activity);
        screen = new DialogHelper(activity);
        screenWidth = screen.getScreenWidth();
    }

    /**
     * Sizes the banner slider and wires the shared pager adapter and page indicator to it.
     * Episodes are set before the indicator asks for getSlideCount, so the dot count matches the
     * new data.
     */
    private void bindBanner(SliderViewHolder holder, int position) {
        EpisodeListHolder model = (EpisodeListHolder) items.get(position);
        if (model != null) {
            bannerView = holder.getSlider();
            ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();

            // For a 1080 px width, sliderMargin = round(0.1 * 1080 / 8) = round(13.5) = 14, and
            // sliderTabletMargin = (1080 - 112) / 3 = 322 by integer division before rounding.
            int sliderMargin = (int)Math.round(0.1 * screenWidth / 8);
            int sliderTabletMargin = Math.round((screenWidth - sliderMargin * 8) / 3);
            layoutParams.width = screenWidth;
            // On phones the height is 0.556 of the width plus two banner content heights and the
            // indicator height; at 1080 px the image part is 600 px.
            layoutParams.height = (int)(0.556 * screenWidth + activity.getResources().getDimension(R.dimen.banner_content_height) + activity.getResources().getDimension(R.dimen.banner_content_height) + activity.getResources().getDimension(R.dimen.wpb_height));
            // Tablets keep the full width but size the image part from sliderTabletMargin, 0.556 *
            // 322 = 179 px at 1080 px, and use the two-line content height for one row.
            if(screen.isTablet()) {
                layoutParams.width = screenWidth;
                layoutParams.height = (int)(0.556 * sliderTabletMargin + activity.getResources().getDimension(R.dimen.banner_content_2_lines_height) + activity.getResources().getDimension(R.dimen.banner_content_height) + activity.getResources().getDimension(R.dimen.wpb_height));
            }
            PageIndicatorView customIndicator = holder.getPagerIndicator();
            bannerAdapter.setEpisodes(model.episodes);
            bannerAdapter.setSlider(bannerView);
            bannerAdapter.setSliderWidth(screenWidth);
            bannerView.setAdapter(bannerAdapter);

            customIndicator.setSelectedColor(ContextCompat.getColor(activity, R.color.colorSecondary));
            customIndicator.setUnselectedColor(ContextCompat.getColor(activity, R.color.news_arrow));
            customIndicator.setAnimationType(AnimationType.SWAP);
            customIndicator.setCount(bannerAdapter.getSlideCount());

        }
    }

    /**
     * Fills the horizontal scroll row with one card per show in the ShowList, building each card
     * view by hand on every bind.
     */
    private void bindCatalogueRow(ScrollRowViewHolder holder, int position) {
        ShowList row = (ShowList) items.get(position);
        if(row != null) {
            holder.getScrollView();
            LinearLayout scrollContainer = holder.getScrollContainer();

            // The holder may be recycled from another row, so its old cards are removed first;
            // without this each bind would append a second set.
            scrollContainer.removeAllViews();
            scrollContainer.setVerticalGravity(Gravity.TOP);
            int index = 0;
            rowCount = 0;
            for (final CatalogueShow show : row.shows) {
                LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.home_catalog_item, null, true);
                // Opens the detail screen. A redirect id that is set and not -1 replaces the
                // show's own id: id 12 with redirect 40 opens 40, and with redirect -1 opens 12.
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int idShowItem = show.getIdShowItem();
                        if (show.getRedirectToShowItem() != null && show.getRedirectToShowItem() != -1) {
                            idShowItem = show.getRedirectToShowItem();
                        }

                        Bundle bundle = new Bundle();
                        Intent i = new Intent(activity, ShowDetailActivity.class);
                        i.putExtra("idShowItem", idShowItem);
                        i.putExtra("title", show.getName());
                        // The activity must be a FragmentActivity, or this cast throws when a card
                        // is tapped.
                        FragmentActivity activity = (FragmentActivity) HomeAdapter.this.activity;
                        activity.startActivity(i);
                        activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                    }
                });

                LinearLayout linearLayout = itemLayout.findViewById(R.id.catalogGridItemLayout);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                // Two cards per width on phones, four on tablets; dividing by itemCount + 0.3
                // below leaves a part of the next card showing at the edge.
                int itemCount = 2;
                if (screen.isTablet()) {
                    itemCount = 4;
                }

                // For a 1080 px phone: margins = round(0.1 * 1080 / 6) = 18, image width =
                // round((1080 - 108) / 2.3) = 423, height = 423 * 35 / 24 = 616 by integer
                // division, a 24:35 portrait.
                int margins = (int) Math.round(0.1 * screenWidth / (2 * itemCount + 2));
                int newImageWidth = (int) Math.round((screenWidth - (2 * itemCount + 2) * margins) / (itemCount + 0.3));
                int newImageHeight = Math.round(newImageWidth * 35 / 24);

                LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(newImageWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The first card gets a double left margin and the last a double right margin; a
                // row with one show takes only the first branch, so its right margin stays single.
                if (index == 0) {
                    paramsItem.setMargins(2 * margins, 0, margins, 0);
                } else if (index == row.shows.size() - 1) {
                    paramsItem.setMargins(margins, 0, 2 * margins, 0);
                } else {
                    paramsItem.setMargins(margins, 0, margins, 0);
                }
                linearLayout.setLayoutParams(paramsItem);
                ImageView featuredImage = itemLayout.findViewById(R.id.imageView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newImageWidth, newImageHeight);
                featuredImage.setScaleType(ImageView.ScaleType.FIT_XY);
                featuredImage.setLayoutParams(params);
                // Picasso loads the image asynchronously into the view and shows the portrait
                // placeholder until it arrives.
                Picasso.get().load(show.getTrueImageUrl())
                        .placeholder(ContextCompat.getDrawable(this.activity, R.drawable.ic_placeholder_portrait))
                        .into(featuredImage);

                TextView textView = itemLayout.findViewById(R.id.textView);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, screen.isTablet() ? 18 : 11);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextColor(Color.BLACK);
                textView.setText(show.getName());

                RatingBar rate = itemLayout.findViewById(R.id.rating_pop);
                rate.setRating(show.getRating());

                scrollContainer.addView(itemLayout);
                rowCount++;
                index++;
            }

            // Integer division happens before rounding, so 7 shows give 2 and 2 shows give 0.
            rowCount = Math.round(rowCount / 3);
        }
    }

    /**
     * Sets the label text with equal side margins of a fortieth of the screen width, 27 px on a
     * 1080 px screen.
     */
    private void bindTitle(TitleViewHolder holder, int position) {
        ColoredLabel model = (ColoredLabel) items.get(position);
        if (model != null) {
            TextView textView = holder.getTitle();
            // The activity is cast to its subclass to read a medium typeface; when that field is
            // null the text keeps its inflated typeface. Any other activity type makes the cast
            // throw.
            if (((WelleliaActivity)activity).mediumTypeface != null) {
                textView.setTypeface(((WelleliaActivity) activity).mediumTypeface);
            }
            textView.setText(model.text);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int margins = (int)Math.round(0.1 * screenWidth / 4);
            params.setMargins(margins, 0, (int)Math.round(0.1 * screenWidth / 4), 0);
            // New RelativeLayout params replace the inflated ones, so the width is MATCH_PARENT
            // and the height WRAP_CONTENT whatever the title layout declared.
            textView.setLayoutParams(params);
        }
    }

    /**
     * Appends without notifying the RecyclerView, so callers must call a notify method for the
     * item to appear. A null item or null list is ignored.
     */
    public void addItem(Object item){
        if(items != null && item != null){
            items.add(item);
        }
    }


    /**
     * Returns the live list, so edits through it change what the adapter shows.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // View types: 0 title, 1 banner, 2 catalogue row, 6 white title, 7 gold title, 8 big white title, 9 empty
    @Override
    public int getItemViewType(int position) {
        // Labels are split by color so each color gets its own layout type. A class outside the
        // four checked gets -1, which both onCreateViewHolder and onBindViewHolder send to their
        // title defaults.
        if (items.get(position) instanceof ColoredLabel) {
            if(((ColoredLabel) items.get(position)).getColor() == ColoredLabel.TextColor.WHITE_COLOR) {
                return 6;
            } else if(((ColoredLabel) items.get(position)).getColor() == ColoredLabel.TextColor.BIG_WHITE_COLOR) {
                return 8;
            } else if(((ColoredLabel) items.get(position)).getColor() == ColoredLabel.TextColor.GOLD_COLOR) {
                return 7;
            } else {
                return 0;
            }
        }else if(items.get(position) instanceof EpisodeListHolder){
            return 1;
        }else if(items.get(position) instanceof ShowList){
            return 2;
        }else if(items.get(position) instanceof EmptyItem){
            return 9;
        }

        return -1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The type comes from the holder, fixed when onCreateViewHolder built it for
        // getItemViewType's value.
        if (viewHolder == null) return;

        switch (viewHolder.getItemViewType()) {
            case 1: {
                SliderViewHolder holder = (SliderViewHolder) viewHolder;
                bindBanner(holder, i);
                break;
            }
            case 2: {
                ScrollRowViewHolder holder = (ScrollRowViewHolder) viewHolder;
                bindCatalogueRow(holder, i);
                break;
            }
            // Empty items have nothing to bind; their layout is shown as inflated.
            case 9: {
                PlainViewHolder holder = (PlainViewHolder) viewHolder;
                break;
            }
            // Every label color shares one binder, since only the inflated layout differs between
            // them.
            case 0:
            case 8:
            case 7:
            case 6:
            default: {
                TitleViewHolder holder = (TitleViewHolder) viewHolder;
                bindTitle(holder, i);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater li = LayoutInflater.from(viewGroup.getContext());

        View bannerView = null;
        View titleView = null;
        View catalogView = null;

        // Views are inflated against the parent for correct layout params but not attached,
        // because the RecyclerView adds them itself.
        switch (itemType) {
            case 1:
                bannerView = li.inflate(R.layout.home_banner, viewGroup, false);
                holder = new SliderViewHolder(bannerView);
                break;
            case 2:
                catalogView = li.inflate(R.layout.home_discover, viewGroup, false);
                holder = new ScrollRowViewHolder(catalogView);
                break;
            case 9:
                catalogView = li.inflate(R.layout.home_empty, viewGroup, false);
                holder = new PlainViewHolder(catalogView);
                break;
            case 8:
                titleView = li.inflate(R.layout.home_title_block_big_white_background, viewGroup, false);
                holder = new TitleViewHolder(titleView);
                break;
            case 7:
                titleView = li.inflate(R.layout.home_title_block_gold_background, viewGroup, false);
                holder = new TitleViewHolder(titleView);
                break;
            case 6:
                titleView = li.inflate(R.layout.home_title_block_white_background, viewGroup, false);
                holder = new TitleViewHolder(titleView);
                break;
            case 0:
            default:
                titleView = li.inflate(R.layout.home_title_block, viewGroup, false);
                holder = new TitleViewHolder(titleView);
        }
        return holder;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
       // Stops any animation still set on the row's view when it leaves the window, so it does not
       // run on into reuse.
       holder.itemView.clearAnimation();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

    }

    public void setLoading(boolean loadingMore) {

    }

}
