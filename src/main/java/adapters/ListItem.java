package adapters;

/**
 * A row of the agenda list. getType() is 0 for an episode row (EpisodeListItem) and anything else
 * for a day header (DateHeaderItem).
 */
public interface ListItem {
    int TYPE_EPISODE = 0;
    int TYPE_DATE_HEADER = 1;

    int getType();
}
