/*
 * Collects the four native helper file names; names groups them so callers can iterate over all of
 * them.
 */
package executable

/**
 * File names of the native helpers the service starts from nativeLibraryDir.
 */
object Executables {
    const val TUN2SOCKS = "libbcde.so"
    const val SS_LOCAL = "libabcd.so"
    const val FF_PLUGIN = "libff.so"
    const val VV_PLUGIN = "libvv.so"

    @JvmStatic
    val names: Set<String> = setOf(SS_LOCAL, TUN2SOCKS, FF_PLUGIN, VV_PLUGIN)
}
