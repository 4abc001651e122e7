/*
 * Forwards everything to RewardedReadyFragment: the tag, the shared instance slot and creation
 * through showWith. Setting instance here writes the fragment's own field.
 */
package dialog

import app.servers.ui.RewardedReadyFragment
import kotlinx.coroutines.channels.Channel

/**
 * The home screen's "reward ready" dialog is RewardedReadyFragment: it shows the rewarded ad and
 * reports on the channel whether it was earned.
 */
object ServerPickerDialog {
    val tag: String get() = RewardedReadyFragment.TAG
    var instance: RewardedReadyFragment?
        get() = RewardedReadyFragment.instance
        set(value) { RewardedReadyFragment.instance = value }

    fun newInstance(resultChannel: Channel<Boolean>): RewardedReadyFragment = RewardedReadyFragment.showWith(resultChannel)
}
