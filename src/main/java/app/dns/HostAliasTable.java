/*
 * Static lookup over a fixed list of thirteen host names, plus a concurrent map from a host string
 * to a sorted, concurrent set of strings. isGoogleHost and findGoogleHost both test for exact,
 * case-sensitive equality against the list; one returns a flag, the other returns the matching
 * entry or null. findAlias routes through the singleton instance. The map is not written in this
 * class, only exposed under three names.
 */
package app.dns;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class HostAliasTable {
    public static final HostAliasTable instance = new HostAliasTable();
    public static ArrayList<String> googleHosts = CollectionsKt.arrayListOf(new String[]{"www.googletagservices.com", "pagead2.googleadservices.com", "googleads.g.doubleclick.net", "pagead2.googlesyndication.com", "www.google-analytics.com", "www.google.com", "accounts.google.com", "fonts.googleapis.com", "www.gstatic.com", "lh3.googleusercontent.com", "csi.gstatic.com", "imasdk.googleapis.com", "www.googleapis.com"});
    public static final ConcurrentHashMap<String, ConcurrentSkipListSet<String>> cache = new ConcurrentHashMap<>();
    // The names the service and the resolver use for the same list and cache
    public static final ArrayList<String> adsHosts = googleHosts;
    public static final ConcurrentHashMap<String, ConcurrentSkipListSet<String>> adsHostIps = cache;
    public static final ConcurrentHashMap<String, ConcurrentSkipListSet<String>> aliasIps = cache;

    public static String findAlias(String host) {
        return instance.findGoogleHost(host);
    }

    public final boolean isGoogleHost(String host) {
        Intrinsics.checkNotNullParameter(host, "host");
        ArrayList<String> hostList = googleHosts;
        if (hostList.isEmpty()){
            return false;
        }
        for (String s : hostList) {
            if (Intrinsics.areEqual(s, host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A subdomain of a listed name does not match: for a listed name b, the host a.b returns null.
     */
    public final String findGoogleHost(String host) {
        Intrinsics.checkNotNullParameter(host, "host");
        Iterator<String> iterator = googleHosts.iterator();

        Object found;
        while(true) {
            if (iterator.hasNext()) {
                Object element = iterator.next();
                String candidate = (String)element;
                if (!Intrinsics.areEqual(candidate, host)) {
                    continue;
                }

                found = element;
                break;
            }

            found = null;
            break;
        }

        return (String)found;
    }

}
