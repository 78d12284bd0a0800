package images;

import com.squareup.picasso.Callback;

/**
 * Result of an image load; the app's one listener type, passed straight to Picasso's into().
 */
public interface ImageLoadListener extends Callback {
    @Override
    void onSuccess();

    @Override
    void onError(Exception e);
}
