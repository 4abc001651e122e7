package analytics

/**
 * The analytics service app.data.Injection builds through the shared Retrofit; nothing calls a
 * request on it.
 */
interface AnalyticsTracker
