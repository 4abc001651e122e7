/*
 * Makes app.promo.api.InvitationApi importable from the feedback package unchanged.
 */
package feedback

typealias InvitationApi = app.promo.api.InvitationApi
