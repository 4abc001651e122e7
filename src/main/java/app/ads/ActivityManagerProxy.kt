/*
 * Remembers the most recently resumed activity and tests whether an activity's lifecycle has
 * reached RESUMED. Ad code uses both to find a live activity to show in.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/** Keeps the activity last resumed, for ads that need one to show in. */
object ActivityManagerProxy : Application.ActivityLifecycleCallbacks {
    /**
     * The activity is held weakly so this process-wide object does not keep a finished activity
     * alive. get returns null once the activity is collected.
     */
    private var top: WeakReference<Activity>? = null

    fun getTopActivity(): Activity? = top?.get()

    override fun onActivityResumed(activity: Activity) {
        top = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The reference is cleared only when the destroyed activity is the one held, so a newer
        // resumed activity stays.
        if (top?.get() === activity) top = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

object ProcessLifecycleDispatcher {
    /**
     * Returns false for an activity that is not a LifecycleOwner, and also for one whose state is
     * below RESUMED.
     */
    fun isActivityResumed(activity: Activity): Boolean {
        return (activity as? androidx.lifecycle.LifecycleOwner)?.lifecycle?.currentState
            ?.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) == true
    }
}
