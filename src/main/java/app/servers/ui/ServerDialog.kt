package app.servers.ui

// The "reward ready" dialog, under the name BaseActivity uses.
typealias ServerDialog = RewardedReadyFragment
