/*
 * Holds one resolved host record with status, IP and TTL.
 */
package app.dns

data class DomainName(

    var host: String,

    var status: Int,

    var ip: String,

    var ttl: Long

) {
    /**
     * Delegates to status, so reading or writing either name changes the same value.
     */
    var state by ::status

    fun asIp() = ip

    companion object {
        /** The host rules of the current mode (BaseVpnService's add / remove / rules). */
        @JvmStatic
        fun getInstance() = DomainList.instance
    }

    /**
     * Only the host counts, so records with the same host but different IP or TTL are equal and
     * hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DomainName
        if (host != other.host) return false
        return true
    }

    override fun hashCode(): Int {
        return host.hashCode()
    }
}
