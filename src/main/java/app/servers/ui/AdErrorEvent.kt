/*
 * Carries the integer error code reported when a rewarded ad fails.
 */
package app.servers.ui

class AdErrorEvent(val errorCode: Int)
