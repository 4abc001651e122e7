package app.dns

/** The per-host addresses set from the service and the names resolved on the device. */
typealias LocalHostIpTable = CustomDnsList
