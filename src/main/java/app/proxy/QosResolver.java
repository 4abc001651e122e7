/*
 * Starts and tracks a DNS client for the VPN. start builds a Dns2Socks5Client around a
 * QosResolverFunction bound to this resolver, the socket settings from FileHelper, and the stored
 * proxy and host callbacks. It records the client in a static map keyed by this resolver and
 * starts it on FileHelper.domainSocket. updateProxy later finds the client through that map to
 * pass it a new Proxy.
 */
package app.proxy;

import android.content.Context;
import android.net.Network;

import com.miderex.core.BaseVpnService;
import com.miderex.core.model.Proxy;

import java.util.List;
import java.util.WeakHashMap;

import app.dns.DnsClient;
import app.dns.Dns2Socks5Client;
import app.dns.HostsParser;
import tunnel.FileHelper;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.Unit;

public final class QosResolver {
   /**
    * Weak keys let an entry be dropped once its resolver is no longer strongly reachable;
    * resolverCache refers to this same map.
    */
   public static final WeakHashMap<QosResolver, Dns2Socks5Client> dnsClients = new WeakHashMap<>();
   public static final WeakHashMap<QosResolver, Dns2Socks5Client> resolverCache = dnsClients;
   public final BaseVpnService vpnService;
   public final Context context;
   public Proxy proxy;
   public final Function2<String, String, List<String>> getHost;
   public final Function3<String, String, List<String>, Unit> insertHost;
   public final Function1<String, Unit> logHost;
   // network that last resolved a host successfully
   public Network network;

   public QosResolver(BaseVpnService vpnService, Context context, Proxy proxy,
         Function2<? super String, ? super String, ? extends List<String>> getHost,
         Function3<? super String, ? super String, ? super List<String>, Unit> insertHost,
         Function1<? super String, Unit> logHost) {
      this.vpnService = vpnService;
      this.context = context;
      this.proxy = proxy;
      // The unchecked casts only narrow the wildcard types; the same function objects are stored.
      this.getHost = (Function2<String, String, List<String>>) (Function2) getHost;
      this.insertHost = (Function3<String, String, List<String>, Unit>) (Function3) insertHost;
      this.logHost = (Function1<String, Unit>) logHost;
   }

   /**
    * Starts the local DNS server on the tunnel's DNS address: names go to 8.8.8.8 through the
    * local SOCKS5 port (the US one for the ACL hosts), local names to the device networks.
    */
   public void start() {
      Dns2Socks5Client client = new Dns2Socks5Client(vpnService, context, new QosResolverFunction(this),
            new DnsClient("8.8.8.8", 53), FileHelper.localSocket, FileHelper.usaSocket, new HostsParser(""), null,
            proxy, getHost, insertHost, logHost);
      // The client is registered before start runs, so updateProxy can reach it from then on.
      dnsClients.put(this, client);
      client.start(FileHelper.domainSocket);
   }

   public void updateProxy(Proxy proxy) {
      // The proxy is stored even before start is called, since start hands this.proxy to the
      // client it builds.
      this.proxy = proxy;
      Dns2Socks5Client client = dnsClients.get(this);
      if (client != null) {
         client.setProxy(proxy);
      }
   }
}
