/*
 * Passes a possibly null activity to ActivityTracker, which keeps it weakly.
 */
package helper

import android.app.Activity
import tracker.ActivityTracker

object ActivityHelper {
    fun prepare(activity: Activity?) {
        ActivityTracker.track(activity)
    }
}
