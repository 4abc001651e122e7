/*
 * Makes reward.RewardResultDialog importable from the home2 package under the same name.
 */
package home2

typealias RewardResultDialog = reward.RewardResultDialog
