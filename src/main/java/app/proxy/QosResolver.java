package app.proxy;

import android.content.Context;
import android.net.Network;

import com.miderex.core.BaseVpnService;
import com.miderex.core.model.Proxy;

import java.util.List;
import java.util.WeakHashMap;

import app.dns.Dns2Socks5Client;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.Unit;

/**
 * Holds the context, proxy and host callbacks used for resolution.
 */
public final class QosResolver {
   /**
    * Weak keys let an entry go when its resolver is no longer referenced.
    */
   public static final WeakHashMap<QosResolver, Dns2Socks5Client> dnsClients = new WeakHashMap<>();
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
      // The unchecked casts narrow the wildcard types to exact ones so they can be stored.
      this.getHost = (Function2<String, String, List<String>>) (Function2) getHost;
      this.insertHost = (Function3<String, String, List<String>, Unit>) (Function3) insertHost;
      this.logHost = (Function1<String, Unit>) logHost;
   }
}
