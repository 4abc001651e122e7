package dialog

// The "reward ready" dialog, under the name HomeActivity uses.
typealias ServerPickerDialog = app.servers.ui.RewardedReadyFragment
