package app.vpn.api

/**
 * The connector for values of type T that ConnectionListener extends; it adds no members.
 */
interface VpnConnector<T>
