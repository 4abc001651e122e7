package dns

import app.dns.Dns2Socks5Client

/** Ends a local DNS server that the teardown took out of the resolver cache. */
suspend fun DnsServerStopCoroutine(client: Dns2Socks5Client) = client.stop()
