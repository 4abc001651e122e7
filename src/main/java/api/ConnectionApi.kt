package api

/**
 * The SDK's connection service; app.location2.Injection creates it, nothing calls it yet.
 */
interface ConnectionApi
