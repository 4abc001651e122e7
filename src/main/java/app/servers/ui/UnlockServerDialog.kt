package app.servers.ui

// The rewarded "unlock server" dialog, under the name its callers use.
typealias UnlockServerDialog = RewardedFragment
