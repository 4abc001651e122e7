package analytics

/**
 * A backend service that app.data.Injection creates; nothing calls it yet.
 */
interface AnalyticsTracker
