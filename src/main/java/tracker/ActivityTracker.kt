package tracker

import android.app.Activity
import java.lang.ref.WeakReference

object ActivityTracker {
    // Kept weakly, so a finished activity is not held.
    private var activity: WeakReference<Activity>? = null

    /**
     * Each call replaces the previous activity.
     */
    fun track(activity: Activity?) {
        this.activity = WeakReference(activity)
    }
}
