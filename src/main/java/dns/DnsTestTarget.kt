package dns

/** The channel monitor the proxy QoS tests share (BaseVpnService.testProxyQos). */
typealias DnsTestTarget = app.dns.ChannelMonitor
