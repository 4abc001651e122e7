/*
 * Formats the DNS server's host and port from a URI when invoked; a URI without a port prints
 * dns.port=-1.
 */
package app.proxy;

import java.net.URI;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DnsServerAddressLog extends Lambda implements Function0 {
   public final URI uri;

   @Override
   public Object invoke() {
      return "dns.host=" + this.uri.getHost() + " dns.port=" + this.uri.getPort();
   }

   public DnsServerAddressLog(URI uri) {
      super(0);
      this.uri = uri;
   }
}
