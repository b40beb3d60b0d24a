/*
 * A lazily created, process-wide instance keeps an ordered list of listeners, and each notify
 * method calls all of them in the order they were added. Each loop runs over a copy of the list,
 * so a listener may add or replace listeners during a call without a
 * ConcurrentModificationException. Such changes take effect from the next notification.
 */
package app.events;

import app.model.Waypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the screens that a waypoint was saved. The save screen reports an edited waypoint with
 * its id and a new one with the waypoint alone.
 */
public class DataChangeNotifier {

    public interface DataChangeListener {
        void onWaypointUpdated(int id, Waypoint waypoint);

        void onWaypointAdded(Waypoint waypoint);
    }

    private static DataChangeNotifier instance;

    private final List<DataChangeListener> listeners = new ArrayList<>();

    /**
     * Synchronized so that two threads cannot each create an instance. The listener list itself
     * has no locking.
     */
    public static synchronized DataChangeNotifier getInstance() {
        if (instance == null) {
            instance = new DataChangeNotifier();
        }
        return instance;
    }

    /**
     * Makes listener the only one.
     */
    public void setListener(DataChangeListener listener) {
        listeners.clear();
        listeners.add(listener);
    }

    public void addListener(DataChangeListener listener) {
        // Adding the same listener twice makes it receive every notification twice.
        listeners.add(listener);
    }

    public void notifyWaypointUpdated(int id, Waypoint waypoint) {
        for (DataChangeListener listener : new ArrayList<>(listeners)) {
            listener.onWaypointUpdated(id, waypoint);
        }
    }

    public void notifyWaypointAdded(Waypoint waypoint) {
        for (DataChangeListener listener : new ArrayList<>(listeners)) {
            listener.onWaypointAdded(waypoint);
        }
    }
}
