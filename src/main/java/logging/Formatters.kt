package logging

import com.miderex.core.model.Proxy

// The joinToString transforms of the service's log lines.

object HostNameFormatter : (String) -> CharSequence {
    override fun invoke(host: String): CharSequence = host
}

object HostEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key}=${entry.value}"
}

object AdHostEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key}->${entry.value}"
}

object ProxyFormatter : (Proxy) -> CharSequence {
    override fun invoke(proxy: Proxy): CharSequence = proxy.describe()
}
