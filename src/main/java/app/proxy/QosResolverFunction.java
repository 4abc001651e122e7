/*
 * Resolves a host name to addresses for QosResolver as a two-argument function of host and
 * continuation. It first asks the network last recorded in resolver.network. If that gives
 * nothing, it scans each network whose capabilities list a cellular, Wi-Fi, Ethernet, Wi-Fi Aware,
 * Bluetooth or LoWPAN transport, and queries them in order until one returns addresses. That
 * network is recorded for the next call. An empty array means no network resolved the name, and
 * exceptions are rethrown unchanged.
 */
package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import app.util.AndroidNetHelper;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.AdaptedFunctionReference;

public final class QosResolverFunction extends AdaptedFunctionReference implements Function2 {
   @Override
   public Object invoke(Object hostArg, Object continuationArg) {
      try {
         String host = (String)hostArg;
         Continuation continuation = (Continuation)continuationArg;
         QosResolver resolver = (QosResolver)this.receiver;
         Network lastNetwork = resolver.network;
         InetAddress[] addresses;
         if (lastNetwork == null) {
            addresses = null;
         } else {
            try {
               addresses = lastNetwork.getAllByName(host);
            } catch (UnknownHostException e) {
               addresses = null;
            }
            if (addresses != null && addresses.length != 0) {
               DefaultNetworkResolvedLog log = DefaultNetworkResolvedLog.INSTANCE;
            }
         }
         if (addresses == null || addresses.length == 0) {
            // fall back to every network with a usable transport
            ConnectivityManager manager = AndroidNetHelper.INSTANCE.getConnectivityManager(resolver.context);
            Network[] allNetworks;
            List<Network> candidates;
            // With no ConnectivityManager or no network list, candidates stay null and an empty
            // array is returned.
            if (manager != null && (allNetworks = manager.getAllNetworks()) != null) {
               candidates = new ArrayList<>();
               for (Network network : allNetworks) {
                  Object systemService = resolver.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                  ConnectivityManager networkManager;
                  if (systemService instanceof ConnectivityManager) {
                     networkManager = (ConnectivityManager)systemService;
                  } else {
                     networkManager = null;
                  }
                  NetworkCapabilities capabilities;
                  // A network without capabilities fails every transport check and is skipped.
                  if (networkManager == null) {
                     capabilities = null;
                  } else {
                     capabilities = AndroidNetHelper.INSTANCE.getNetworkCapabilities(networkManager, network);
                  }
                  boolean cellular = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                  boolean wifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                  boolean ethernet = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                  int sdk = Build.VERSION.SDK_INT;
                  // The Wi-Fi Aware and LoWPAN constants exist only from API 26 and 27, so older
                  // releases skip those checks.
                  boolean wifiAware = sdk >= 26 && capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
                  boolean bluetooth = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
                  boolean lowpan = sdk >= 27 && capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN);
                  if (cellular || wifi || ethernet || wifiAware || bluetooth || lowpan) {
                     candidates.add(network);
                  }
               }
            } else {
               candidates = null;
            }
            int candidateCount = candidates == null ? 0 : candidates.size();
            if (candidates != null) {
               int index = 0;
               for (Network network : candidates) {
                  int position = index + 1;
                  // Once a network has answered, the remaining candidates are passed over without
                  // a lookup.
                  if (addresses == null || addresses.length == 0) {
                     InetAddress[] resolved;
                     try {
                        resolved = network.getAllByName(host);
                     } catch (UnknownHostException e) {
                        // only a failure on the last candidate is reported
                        if (candidateCount <= position) {
                           // Example with 3 candidates and no answer: failures at positions 1 and
                           // 2 are swallowed, while the one at position 3 is thrown out of invoke.
                           throw e;
                        }
                        resolved = null;
                     }
                     // An empty answer counts as a miss, so the network is not recorded.
                     if (resolved != null && resolved.length != 0) {
                        resolver.network = network;
                        addresses = resolved;
                     }
                  }
                  index = position;
               }
            }
         }
         // Callers get an empty array, never null, when nothing resolved.
         return addresses == null ? new InetAddress[0] : addresses;
      } catch (Throwable undeclared) {
         // The generic cast in sneakyThrow is erased, so checked exceptions such as
         // UnknownHostException leave with their own type.
         throw sneakyThrow(undeclared);
      }
   }

   public QosResolverFunction(QosResolver resolver) {
      // Binds the reference to this resolver with arity 2, matching the host and continuation
      // arguments.
      super(2, resolver, QosResolver.class, "resolver", "resolver(Ljava/lang/String;)[Ljava/net/InetAddress;", 4);
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
