package app.net3

/**
 * The SDK's VPN service of the backend; RetrofitProvider creates it, nothing calls it yet.
 */
interface VpnManager2
