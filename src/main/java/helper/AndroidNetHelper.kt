/*
 * Gathers stateless helpers used across the VPN, DNS and proxy code: quiet closing, network
 * capability lookup, parsing of literal addresses, MD5 hex digests, and a few Android id and
 * directory lookups. Many functions are aliases for closeQuietly, getNetworkCapabilities or
 * digest, so changing one of those changes every alias. The only state is dataDirs, a single list
 * shared by every caller.
 */
package helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Process
import android.util.Log
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest

/**
 * Small network and file helpers shared by the VPN service, the DNS and proxy code and the SDK.
 * The same object is imported under several package names (see the typealiases beside them).
 */
object AndroidNetHelper {

    /**
     * Lets Java callers reach the object as AndroidNetHelper.instance.
     */
    @JvmField val instance: AndroidNetHelper = this

    /** Candidate data directories, filled once by tunnel.FileHelper.getDataDirs. */
    @JvmField val dataDirs: ArrayList<File> = ArrayList()

    private const val TAG = "AndroidNetHelper"

    /** Closes without throwing; a failure is only logged under the caller's tag. */
    fun closeQuietly(closeable: Closeable?, tag: String) {
        // Only Exception is caught, so an Error thrown by close still propagates.
        try {
            closeable?.close()
        } catch (e: Exception) {
            Log.w(TAG, "$tag: close failed", e)
        }
    }

    fun closeChannel(closeable: Closeable?, tag: String) = closeQuietly(closeable, tag)
    fun closeSocket(closeable: Closeable?, tag: String) = closeQuietly(closeable, tag)
    fun release(closeable: Closeable?, tag: String) = closeQuietly(closeable, tag)
    fun log(closeable: Closeable?, tag: String) = closeQuietly(closeable, tag)

    fun getConnectivityManager(context: Context?): ConnectivityManager? =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** The capabilities of a network, or null when it is gone or the system refuses the query. */
    fun getNetworkCapabilities(manager: ConnectivityManager, network: Network?): NetworkCapabilities? =
        try {
            // A SecurityException from the system becomes null, just like a network that is gone.
            manager.getNetworkCapabilities(network)
        } catch (e: SecurityException) {
            null
        }

    fun capabilitiesOf(manager: ConnectivityManager, network: Network?) = getNetworkCapabilities(manager, network)
    fun getCapabilities(manager: ConnectivityManager, network: Network?) = getNetworkCapabilities(manager, network)
    fun networkCapabilities(manager: ConnectivityManager, network: Network?) = getNetworkCapabilities(manager, network)

    /** Parses a literal IPv4 or IPv6 address without any DNS lookup; null for anything else. */
    fun parseNumericAddress(address: String?): InetAddress? {
        // Null and empty text return null at once.
        if (address.isNullOrEmpty()) return null
        val isV4 = address.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")) &&
            address.split('.').all { it.toInt() <= 255 }
        // A text with ':' is read as an IPv6 literal, never looked up.
        if (!isV4 && !address.contains(':')) return null
        return try {
            // Brackets are stripped, so "[::1]" is parsed as "::1"; getByName does no lookup for a
            // literal address.
            InetAddress.getByName(address.removePrefix("[").removeSuffix("]"))
        } catch (e: Exception) {
            null
        }
    }

    fun <K, E> getOrPut(map: MutableMap<K, MutableSet<E>>, key: K, defaultValue: () -> MutableSet<E>): MutableSet<E> =
        map.getOrPut(key, defaultValue)

    /** Lower-case hex MD5 of the text. */
    fun digest(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    fun hash(text: String) = digest(text)
    fun encode(text: String) = digest(text)
    fun signatureHash(packageName: String) = digest(packageName)

    /** The path name under which the servers publish this package's files: its hash. */
    fun getSignature(packageName: String) = digest(packageName)
    fun getPathName(packageName: String) = digest(packageName)

    /** "10000000" gives "128". */
    fun binaryToDecimal(binary: String): String = Integer.parseInt(binary, 2).toString()

    /**
     * Android gives each user a block of 100000 uids, so uid 1010123 gives user 10.
     */
    fun getUserId(context: Context): Int = Process.myUid() / 100000

    /**
     * Files in this directory are excluded from automatic backup.
     */
    fun getDataDir(context: Context): File = context.noBackupFilesDir
}
