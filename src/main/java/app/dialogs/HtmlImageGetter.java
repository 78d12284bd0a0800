/*
 * Supplies images for Html-rendered text in a TextView without blocking the UI thread. Each
 * request returns an empty placeholder at once, loads the bitmap through Picasso on a background
 * task, then on the main thread puts the loaded image inside the placeholder, sizes it, and
 * reassigns the TextView's text so the layout picks up the new bounds. Until loading completes,
 * the placeholder draws nothing.
 */
package app.dialogs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class HtmlImageGetter implements Html.ImageGetter {
    final TextView textView;
    final Resources resources;
    final Picasso picasso;

    public HtmlImageGetter(TextView textView, Resources resources, Picasso picasso) {
        this.textView = textView;
        this.resources = resources;
        this.picasso = picasso;
    }

    @Override
    public Drawable getDrawable(String url) {
        final PlaceholderDrawable imageDrawable = new PlaceholderDrawable();

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // Picasso's get() loads synchronously, which is why it runs in doInBackground;
                    // a failed load yields a null bitmap.
                    return picasso.load(url).get();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                try {
                    BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    imageDrawable.setDrawable(drawable);
                    imageDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    // Setting the same text again makes the TextView lay out the spans with the
                    // placeholder's new size.
                    textView.setText(textView.getText());
                } catch (Exception e) {
                    // dont know if the above could ever crash
                }
            }
        }.execute((Void) null);

        return imageDrawable;
    }

    /**
     * Delegates drawing to the loaded drawable once setDrawable is called; before that draw is a
     * no-op.
     */
    static class PlaceholderDrawable extends BitmapDrawable {
        protected Drawable drawable;

        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
