/*
 * Season header row for EpisodeAdapter: it holds a title and reports item type 1, which marks it
 * as a non-episode row.
 */
package app.downloads.notify;

public class SeasonItem
        implements ListItem {

    private String title;

    public SeasonItem(String title) {
        this.title = title;
    }

    @Override
    public int getItemType() {
        return 1;
    }

    public String getTitle() {
        return title;
    }
}
