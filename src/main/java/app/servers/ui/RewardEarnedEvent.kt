/*
 * Wraps the RewardItem passed when the user earns an ad reward.
 */
package app.servers.ui

import com.google.android.gms.ads.rewarded.RewardItem

class RewardEarnedEvent(val rewardItem: RewardItem)
