/*
 * Keeps one shared list of screens that callers register with add and drop with remove, so that
 * clear can finish all of them at once.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Tracks the kit's open screens so that they can be closed together.
 */
public final class ActivityManager {

    public static final ActivityManager INSTANCE = new ActivityManager();

    /**
     * Not synchronized; duplicates are allowed, and remove takes out only the first matching
     * entry.
     */
    private final ArrayList<Activity> activities = new ArrayList<>();

    private ActivityManager() {
    }

    public final void add(Activity activity) {
        activities.add(activity);
    }

    public final void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every tracked screen, then forgets them.
     */
    public final void clear() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }

    /**
     * True for exactly one tracked screen; false when none or several are tracked.
     */
    public final boolean isOnlyOneActivity() {
        return activities.size() == 1;
    }
}
