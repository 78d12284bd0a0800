package adapters;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * One row of the news list, built from a NewsModel. The article HTML travels with it so a tap can
 * open the article without another request.
 */
public class NewsItem {
    private final int id;
    private final String title;
    private final String imageUrl;
    private final String sourceUrl;
    private final String article;
    private final int typeActu;
    private final String formattedDate;

    public NewsItem(int id, String title, Date date, String imageUrl, String sourceUrl, String article,
                    int typeActu, Context context) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.sourceUrl = sourceUrl;
        this.article = article;
        this.typeActu = typeActu;
        // The publication date in the device's locale and time zone.
        this.formattedDate = date != null ? DateFormat.getDateFormat(context).format(date) : "";
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getArticle() {
        return article;
    }

    public int getTypeActu() {
        return typeActu;
    }

    public String getFormattedDate() {
        return formattedDate;
    }
}
