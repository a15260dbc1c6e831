package com.elnetro.component;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the activities that have marked themselves as active, so
 * that it can be determined whether the application is currently in the
 * foreground.
 */
public class MyActivityMonitor
{

    /**
     * A list, not a set. An id marked twice needs two deactivate calls before it is gone.
     */
    private final List<Double> activityIds;

    public static MyActivityMonitor getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    private MyActivityMonitor()
    {
        this.activityIds = new ArrayList<Double>();
    }

    public void markActive(double id)
    {
        this.activityIds.add(Double.valueOf(id));
    }

    /**
     * If no components are marked as active, the application is considered to
     * be in the background.
     */
    public boolean isAppInForeground()
    {
        return !this.activityIds.isEmpty();
    }

    /**
     * Removes the activity from the list
     */
    public void deactivate(double id)
    {
        // Removes only the first matching entry; an unknown id leaves the list unchanged.
        this.activityIds.remove(Double.valueOf(id));
    }

    /**
     * The holder class defers creating the instance until the first getInstance call.
     */
    private static final class SingletonHolder
    {
        private static final MyActivityMonitor INSTANCE = new MyActivityMonitor();
    }
}
