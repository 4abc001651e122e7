/*
 * Re-exports reward.RewardResultDialog into app.home2 under the same simple name.
 */
package app.home2

typealias RewardResultDialog = reward.RewardResultDialog
