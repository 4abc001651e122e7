package app.dns

/** The hosts-file table the resolver is given. */
typealias Hosts = HostsParser
