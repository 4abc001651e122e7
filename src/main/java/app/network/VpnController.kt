package app.network

/**
 * A backend service that app.data.Injection creates; nothing calls it yet.
 */
interface VpnController
