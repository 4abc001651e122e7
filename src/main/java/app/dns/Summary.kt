package app.dns

/** The resolver's request counters. */
typealias Summary = Qos
