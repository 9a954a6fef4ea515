package transition

import android.app.Activity
import com.zenlavex.offline.R

/**
 * The screen transitions: a new screen slides in from the right; going back slides it out to the
 * right.
 */
object ActivityTransition {
    fun animate(activity: Activity) {
        activity.overridePendingTransition(R.anim.transition_enter_from_right, R.anim.transition_exit_to_left)
    }

    fun applyBackTransition(activity: Activity) {
        activity.overridePendingTransition(R.anim.transition_enter_from_left, R.anim.transition_exit_to_right)
    }
}
