package app.rating

// The settings screen's prompt to turn the notifications on in the system settings.
typealias PromptDialog = TurnOnNotificationFragment
