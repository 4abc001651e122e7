package data

/** The chosen servers are kept in AppPreferences. */
typealias ServerDataProvider = app.data.AppPreferences
