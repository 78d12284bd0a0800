package adapters;

/**
 * The day header of the agenda list, holding the already formatted day label.
 */
public class DateHeaderItem implements ListItem {
    private final String day;

    public DateHeaderItem(String day) {
        this.day = day;
    }

    public String getDay() {
        return day;
    }

    @Override
    public int getType() {
        return TYPE_DATE_HEADER;
    }
}
