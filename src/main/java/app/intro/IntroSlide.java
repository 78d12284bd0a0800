package app.intro;

import androidx.annotation.DrawableRes;

/**
 * One page of the welcome carousel: a picture, a title and a description.
 */
public class IntroSlide {

    @DrawableRes
    private final int image;
    private final String title;
    private final String description;

    public IntroSlide(@DrawableRes int image, String title, String description) {
        this.image = image;
        this.title = title;
        this.description = description;
    }

    @DrawableRes
    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
