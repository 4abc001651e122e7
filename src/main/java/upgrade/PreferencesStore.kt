package upgrade

/**
 * A backend service that app.data.Injection creates; nothing calls it yet.
 */
interface PreferencesStore
