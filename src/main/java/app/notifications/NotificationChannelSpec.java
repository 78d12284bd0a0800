/*
 * Immutable holder of one notification channel's id, name and description. All three are set once
 * in the constructor and only read back through getters.
 */
package app.notifications;

/**
 * Id, user-visible name and description of one notification channel.
 */
public class NotificationChannelSpec {
    private final String id;
    private final String name;
    private final String description;

    public NotificationChannelSpec(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
