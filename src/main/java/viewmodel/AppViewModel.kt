package viewmodel

/** The app-wide VPN permission / moved-to-SD state lives in MangoRepository. */
typealias AppViewModel = app.home.MangoRepository
