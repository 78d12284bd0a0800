package app.downloads.notify;

/**
 * A row of the downloaded episodes list: 0 = episode, 1 = season header.
 */
public interface ListItem {
    int getItemType();
}
