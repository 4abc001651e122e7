/*
 * Makes app.dns.CustomDnsList available in the dns package as HostIpStore.
 */
package dns

typealias HostIpStore = app.dns.CustomDnsList
