/*
 * Picks server URLs and a key prefix by matching AndroidNetHelper.signatureHash of the app's
 * package name against a fixed list of hashes. getServerType maps that hash to type 1 or 2, and
 * getConfigUrl and getDefaultUrl choose by that type. getServerUrl and getPreffix match the same
 * hashes directly. Nothing is cached: each call, including the property getters and aliases,
 * recomputes the hash and logs through logd.
 */
package carrier.config

import app.location2.SettingsStore
import java.util.Locale
import util.AndroidNetHelper

object ServerConfig {

    // 1 for the listed package hashes, 2 for every other package.
    fun getServerType(): Int {
        // Lowercasing with Locale.ENGLISH makes the match against the lowercase literals
        // independent of the device locale.
        val packageHash = AndroidNetHelper.signatureHash(DeviceStore.instance.context().packageName).lowercase(Locale.ENGLISH)
        val type = when (packageHash) {
            "b952df3e90ff9412701c73cb668421e0",
            "effbffb0fc2f18244941a9aaca641eee",
            "93f2b11acd02a0c5e69240dda590df7a",
            "727e6ff011251aab2c84d84cd182539a",
            "0f4f7b8b4b98ff823ebddff7666f00ec" -> 1
            else -> 2
        }
        logd { "logDefaultUrl() log url=$type" }
        return type
    }

    fun getConfigUrl(): String {
        // The else branch throws IllegalStateException naming the package, for any type other than
        // 1 or 2.
        val url = when(getServerType()) {
            1 -> {
                "https://service.example/config/stat.conf"
            }
            2 -> {
                "https://service.example/config/sdkstat.conf"
            }
            else -> {
                throw IllegalStateException("Can't found log config for ${DeviceStore.instance.context().packageName}")
            }
        }
        logd { "logConfigUrl() log url=$url" }
        return url
    }

    fun getDefaultUrl(): String {
        // The host is chosen by the same type as getConfigUrl, so the two always refer to the same
        // server.
        val url = when(getServerType()) {
            1 -> {
                "https://cdn-a.example"
            }
            2 -> {
                "https://cdn-b.example"
            }
            else -> {
                throw IllegalStateException("Can't found default log url for ${DeviceStore.instance.context().packageName}")
            }
        }
        logd { "logDefaultUrl() log url=$url" }
        return url
    }


    fun getServerUrl(): String {
        val packageHash = AndroidNetHelper.signatureHash(DeviceStore.instance.context().packageName).lowercase(Locale.ENGLISH)

        // This is the same hash list as getServerType. Listed packages get the papp path and all
        // others get psdk.
        val result = when(packageHash) {
            "b952df3e90ff9412701c73cb668421e0",
            "effbffb0fc2f18244941a9aaca641eee",
            "93f2b11acd02a0c5e69240dda590df7a",
            "727e6ff011251aab2c84d84cd182539a",
            "0f4f7b8b4b98ff823ebddff7666f00ec" ->
                "https://api.service.example/papp/pa/v3/dist"
            else ->
                "https://api.service.example/psdk/pa/v3/dist"
        }
        logd { "package=$packageHash server url=$result" }
        return result
    }


    // Four known package hashes use "dist"; all others use the hash of the
    // package name, suffixed with "_2" unless useV3Keys is set.
    fun getPreffix() : String {
        val packageName = DeviceStore.instance.context().packageName
        // For a package named p, this hashes "p_2" when useV3Keys is false and "p" itself when it
        // is true.
        val newPackageName = if (SettingsStore.useV3Keys) packageName else packageName + "_2"
        val oldPackageHash = AndroidNetHelper.signatureHash(DeviceStore.instance.context().packageName).lowercase(Locale.ENGLISH)

        val newPackageHash = AndroidNetHelper.signatureHash(newPackageName).lowercase(Locale.ENGLISH)

        // The first hash gives the same value as the else branch, so useV3Keys changes the prefix
        // for that hash and for unknown packages alike.
        val result = when (oldPackageHash) {
            "b952df3e90ff9412701c73cb668421e0" -> newPackageHash
            "effbffb0fc2f18244941a9aaca641eee",
            "93f2b11acd02a0c5e69240dda590df7a",
            "727e6ff011251aab2c84d84cd182539a",
            "0f4f7b8b4b98ff823ebddff7666f00ec" -> "dist"
            else -> newPackageHash
        }

        // The log labels useV3Keys as isNewUser and its absence as isOldUser.
        logd { "${if (SettingsStore.useV3Keys) "isNewUser" else "isOldUser"} " +
                "package=$oldPackageHash proxy preffix=$result" }

        return result
    }

    // The names callers use for the members above.
    @get:JvmName("serverTypeValue")
    val serverType: Int
        get() = getServerType()

    /**
     * Each JvmName avoids a JVM signature clash. Without them, serverType, defaultUrl and
     * proxyPrefix would compile to getServerType(), getDefaultUrl() and getProxyPrefix(), which
     * the functions here already declare.
     */
    @get:JvmName("defaultUrlValue")
    val defaultUrl: String
        get() = getDefaultUrl()

    @get:JvmName("proxyPrefixValue")
    val proxyPrefix: String
        get() = getPreffix()

    /**
     * Plain aliases, so each call repeats the hash lookup and logging of the function it forwards
     * to.
     */
    fun configUrl() = getConfigUrl()

    fun getProxyPrefix() = getPreffix()

    fun defaultHost() = getDefaultUrl()

    /**
     * Returns the object itself, so callers that use an instance accessor reach this same
     * singleton.
     */
    fun getInstance() = this
}
