/*
 * Makes app.api.FeedbackService importable from the feedback package unchanged.
 */
package feedback

typealias FeedbackService = app.api.FeedbackService
