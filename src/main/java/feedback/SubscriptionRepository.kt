/*
 * Makes app.api.RewardsApi available in the feedback package as SubscriptionRepository.
 */
package feedback

typealias SubscriptionRepository = app.api.RewardsApi
