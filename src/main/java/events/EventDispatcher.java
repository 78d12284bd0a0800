package events;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small in-process event bus. post() hands the event to every registered subscriber, on the
 * posting thread, in registration order.
 */
public class EventDispatcher {

    /**
     * Receives every posted event; subscribers check the event's type themselves.
     */
    public interface Subscriber {
        void onEvent(Object event);
    }

    private static final EventDispatcher defaultInstance = new EventDispatcher();

    private final CopyOnWriteArrayList<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public static EventDispatcher getDefault() {
        return defaultInstance;
    }

    public void register(Subscriber subscriber) {
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void post(Object event) {
        for (Subscriber subscriber : subscribers) {
            subscriber.onEvent(event);
        }
    }
}
