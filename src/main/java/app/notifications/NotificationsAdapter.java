/*
 * Binds notification items into list rows and starts their removal. getView reuses rows through a
 * cached ViewHolder and resets every per-item property. It then picks the text, image size and
 * placeholder by the item's type before loading the image with Glide. Each action button gets a
 * NotificationMenuListener whose remove choice reaches removeNotification, which sends a delete
 * request through the activity's web client. The activity and the context given to the constructor
 * must both be the app's activity class, since both are cast to it.
 */
package app.notifications;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.wellelia.wakanimapp.common.models.Notifications;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.ArrayList;

import util.NetworkUtils;
import wakanimapp.wakanimapp.R;

public class NotificationsAdapter extends ArrayAdapter<Notifications>
{
	/**
	 * This is the same list passed to the ArrayAdapter, so getItem and items.get read one list.
	 * Removals made on it show up after notifyDataSetChanged.
	 */
	ArrayList<Notifications> items;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * Package-visible so that the response callback and the dialog listeners can show dialogs on
	 * it and finish it.
	 */
	Activity activity;
	private WelleliaWebClient webClient;

	// View lookup cache
	private class ViewHolder {
		public LinearLayout rowLayout;
		public LinearLayout categoryLayout;
		public TextView titleView;
		public TextView textView;
		public TextView timeAgoView;
		public ImageView imageView;
		public ImageButton actionButton;
		/**
		 * Constant states of the layout's original backgrounds. Each bind makes a fresh drawable
		 * from them, so colors set for a previous item do not stay on a reused row.
		 */
		public Drawable.ConstantState rowBackground;
		public Drawable.ConstantState categoryBackground;
	}


	public NotificationsAdapter(Activity activity, Context context, ArrayList<Notifications> items) {
		super(context, R.layout.item_notifications, items);
		this.items = items;
		this.activity = activity;
		// This cast fails unless the activity is the app's activity class that exposes webClient.
		this.webClient = ((WelleliaActivity)activity).webClient;
	}


	final void removeNotification(final String idn, final Notifications notification)
	{
		webClient.deleteNotification(idn, new RemoveResponseCallback(this, idn, notification));
	}


	public ArrayList<Notifications> getItems() {
		return items;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getCount() {
		// A null list and an empty list both give 0 rows.
		return (items == null || items.isEmpty())?0: items.size();
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		final View row;//need for setOnClickListener must be final
		final NetworkUtils networkUtils = new NetworkUtils(getContext());
		//get layout item's
		int viewType = items.get(position).getNotificationsItemType();
		final Notifications item = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.item_notifications, parent, false);
		}else{
			row = convertView;
		}
		// A reused row already carries its holder in its tag, so the findViewById lookups run only
		// once per inflated row.
		ViewHolder viewHolder = (ViewHolder) row.getTag();
		if(viewHolder == null) {
			// Lookup view for data population
			viewHolder = new ViewHolder();
			viewHolder.rowLayout = row.findViewById(R.id.layout_notifications);
			LinearLayout llContent = row.findViewById(R.id.ll_content);
			viewHolder.categoryLayout= row.findViewById(R.id.ll_category);
			viewHolder.titleView = row.findViewById(R.id.tv_title);
			viewHolder.textView = row.findViewById(R.id.tv_text);
			viewHolder.timeAgoView = row.findViewById(R.id.tv_timeago);
			viewHolder.imageView = row.findViewById(R.id.iv_img);
			viewHolder.actionButton = row.findViewById(R.id.iv_notifaction);
			Drawable rowBg = viewHolder.rowLayout.getBackground();
			viewHolder.rowBackground = rowBg != null ? rowBg.getConstantState() : null;
			Drawable categoryBg = viewHolder.categoryLayout.getBackground();
			viewHolder.categoryBackground = categoryBg != null ? categoryBg.getConstantState() : null;


			row.setTag(viewHolder);
		}

		// Resets everything a previous item may have changed: the button background, the hidden
		// title and image, and the original backgrounds.
		viewHolder.actionButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_action_black));
		viewHolder.titleView.setVisibility(View.GONE);
		viewHolder.imageView.setVisibility(View.GONE);
		viewHolder.rowLayout.setBackground(viewHolder.rowBackground != null ? viewHolder.rowBackground.newDrawable() : null);
		viewHolder.categoryLayout.setBackground(viewHolder.categoryBackground != null ? viewHolder.categoryBackground.newDrawable() : null);
        // Order matters here. The generic highlight is set first and the subscription and
        // valentine classes then override it. If both classes are present, the valentine colors
        // win because they are applied last.
        if (item.isNew() || item.isUnSeen()) {
            viewHolder.rowLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryLighter30));
        }

		if (item.getCssclasses() != null && item.getCssclasses().contains("notif-subs")) {
			viewHolder.categoryLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGold));
			if (item.isNew() || item.isUnSeen()) {
				viewHolder.rowLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGoldLighter30));
			}
		}

		if (item.getCssclasses() != null && item.getCssclasses().contains("notif-valentine")) {
			viewHolder.categoryLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPinkValentine));
			if (item.isNew() || item.isUnSeen()) {
				viewHolder.rowLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPinkValentineLighter30));
			}
		}

		// The URL is empty when the item has no image; type 1 may replace it with the latest
		// user's avatar.
		String realUrlImage = (item.getImage()!=null && !item.getImage().isEmpty())? item.getRealUrlImage():"";
		int placeHolderId = R.drawable.ic_placeholder_portrait;
		String text = "";

		// Type 0 shows heading and content, types 1 and 2 show formatted text, and type 3 shows
		// the name. Landscape images get 100 by 56 dp, portrait 70 by 100 and avatars 50 by 50.
		// Any other type leaves the text empty and the image size as it was.
		switch (viewType){
			case 0:
				if (item.getHeading() != null && !item.getHeading().isEmpty()) {
					viewHolder.titleView.setText(item.getHeading());
					viewHolder.titleView.setTypeface(((WelleliaActivity)getContext()).mediumTypeface);
					viewHolder.titleView.setVisibility(View.VISIBLE);
					if (item.getCssclasses() != null && item.getCssclasses().contains("imageLandscape")) {
						placeHolderId = R.drawable.ic_placeholder_land;
					} else {
						placeHolderId = R.drawable.ic_placeholder_portrait;
					}
				} else {
					placeHolderId = R.drawable.ic_placeholder_portrait;
				}
				text = item.getContent();
				// The imageLandscape class sets the image size here whether or not a heading
				// exists.
				if (item.getCssclasses() != null && item.getCssclasses().contains("imageLandscape")) {
					viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(networkUtils.dpToPx(100, (Activity) getContext()), networkUtils.dpToPx(56, (Activity) getContext()), 0f));
				} else {
					viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(networkUtils.dpToPx(70, (Activity) getContext()), networkUtils.dpToPx(100, (Activity) getContext()), 0f));
				}
				break;
			case 1:

				text = item.getFormattedText();
				if (item.getLatestUser().getRealUrlAvatar() != null && !item.getLatestUser().getRealUrlAvatar().isEmpty()) {
					realUrlImage = item.getLatestUser().getRealUrlAvatar();
					placeHolderId = R.drawable.ic_placeholder_square_white;
					viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(networkUtils.dpToPx(50, (Activity) getContext()), networkUtils.dpToPx(50, (Activity) getContext()), 0f));
				} else {
					placeHolderId = R.drawable.ic_placeholder_portrait;
				}
				break;
			case 2:
					text = item.getFormattedText();
					placeHolderId = R.drawable.ic_placeholder_portrait;
					viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(networkUtils.dpToPx(70, (Activity) getContext()), networkUtils.dpToPx(100, (Activity) getContext()), 0f));
				break;
			case 3:
				text = item.getName();
				placeHolderId = R.drawable.ic_placeholder_land;
				viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(networkUtils.dpToPx(100, (Activity) getContext()), networkUtils.dpToPx(56, (Activity) getContext()), 0f));
				break;
		}
		// With no URL, the image stays hidden from the reset above and no load starts.
		if(realUrlImage != null && !realUrlImage.isEmpty()) {
			viewHolder.imageView.setVisibility(View.VISIBLE);
			RequestOptions requestOptions = new RequestOptions().placeholder(ContextCompat.getDrawable(activity, placeHolderId)).priority(Priority.HIGH);
			Glide.with(getContext()).load(realUrlImage).transition(DrawableTransitionOptions.withCrossFade()).apply(requestOptions).into(viewHolder.imageView);
		}

		// The text is parsed as HTML, so markup in the content or formatted text is shown as
		// styled text.
		viewHolder.textView.setText(Html.fromHtml(text));
		viewHolder.textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		viewHolder.timeAgoView.setText(networkUtils.getTimeAgo(item.getLastupdatedat()));

		final ImageButton actionButton = viewHolder.actionButton;
		final String idn = item.getIdn();

		// A new listener on each bind means the menu always targets the item currently shown in
		// this row.
		viewHolder.actionButton.setOnClickListener(new NotificationMenuListener(this, actionButton, idn, item));

		//add listener to item
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(null, row, position, -1);
				}
			}
		});
		// Return the completed view to render on screen
		return row;
	}
}
