package event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Named event channels: a screen fires its result on a channel ("weatherView", "userInfoView",
 * "skinConditionsView") and every listener added to that channel receives it.
 */
public class WeatherViewManager {

    public interface Listener {
        void onEvent(Object sender, Object... data);
    }

    private static final HashMap<String, WeatherViewManager> channels = new HashMap<>();

    private final List<Listener> listeners = new ArrayList<>();

    /**
     * The channel of that name, created on first use.
     */
    public static synchronized WeatherViewManager get(String channel) {
        WeatherViewManager manager = channels.get(channel);
        if (manager == null) {
            manager = new WeatherViewManager();
            channels.put(channel, manager);
        }
        return manager;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Hands sender and data to each listener, in the order they were added.
     */
    public void fire(Object sender, Object... data) {
        List<Listener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        for (Listener listener : targets) {
            listener.onEvent(sender, data);
        }
    }
}
