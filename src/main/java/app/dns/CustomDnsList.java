/*
 * Process-wide singleton holding two shared structures: a concurrent map from a string key to a
 * sorted set of strings, and one sorted set of strings. Callers reach it through the static
 * getInstance, which hands off to the Companion's lazy constructor. Every getter returns the live
 * collection, so callers change the contents directly.
 */
package app.dns;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import kotlin.jvm.internal.Intrinsics;

public final class CustomDnsList {
    public final ConcurrentHashMap<String,ConcurrentSkipListSet<String>> domainRules = new ConcurrentHashMap<String, ConcurrentSkipListSet<String>>();
    public final ConcurrentSkipListSet<String> ips = new ConcurrentSkipListSet<String>();
    public static CustomDnsList instance = null;
    public static final Companion Companion = new Companion();

    public static CustomDnsList getInstance() {
        return Companion.getInstance();
    }

    // The service and the resolver call the rules hostIps and the set of names resolved on the
    // device hosts / localHosts.
    public ConcurrentHashMap<String, ConcurrentSkipListSet<String>> getHostIps() {
        return domainRules;
    }

    /**
     * getHosts and getLocalHosts return the same set object, so an entry added through one is
     * visible through the other.
     */
    public ConcurrentSkipListSet<String> getHosts() {
        return ips;
    }

    public ConcurrentSkipListSet<String> getLocalHosts() {
        return ips;
    }

    static {
        Intrinsics.checkNotNullExpressionValue(CustomDnsList.class.getSimpleName(), "CustomDnsList::class.java.simpleName");
    }

    public static final class Companion {

        /**
         * Built on first use, with a second null check inside the class lock so concurrent first
         * calls share one instance.
         */
        public final CustomDnsList getInstance() {
            if (CustomDnsList.instance == null) {
                synchronized (CustomDnsList.class) {
                    if (CustomDnsList.instance == null) {
                        CustomDnsList.instance = new CustomDnsList();
                    }
                }
            }
            CustomDnsList instance = CustomDnsList.instance;
            Intrinsics.checkNotNull(instance);
            return instance;
        }

    }
}
