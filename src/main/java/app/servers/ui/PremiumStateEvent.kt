/*
 * Carries whether a scene rewarded ad was loaded at a check.
 */
package app.servers.ui

class PremiumStateEvent(val hasReward: Boolean)
