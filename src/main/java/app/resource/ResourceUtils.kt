package app.resource

import android.content.res.Resources

/**
 * Utils for resources: describing resource identifiers as human-readable names.
 */
object ResourceUtils {

    /**
     * Returns a human-readable description of the given resource ID. A user friendly version of the
     * [Resources.getResourceName].
     *
     * @param resources `Resources` instance used to determine resource name.
     * @param resourceId resource ID to use
     * @return human-readable description of the given resource ID, or its hex representation if [resources]
     * is null
     * @throws android.content.res.Resources.NotFoundException if the given ID does not exist
     * @see describeResourceOrId
     */
    @JvmStatic
    @Throws(Resources.NotFoundException::class)
    fun describeResource(resources: Resources?, resourceId: Int): String {
        // Without a Resources instance only the hex id can be returned, e.g. #7f100059.
        if (resources == null) {
            return formatAsHexId(resourceId)
        }

        // Resources of the app's own package (id 0x7f) are described without a package prefix.
        val packageName: String
        val separator: String
        // Package id 0x7f is the app's own package, so its names get no "pkg:" prefix, e.g.
        // "@string/app_name"; framework ids (0x01) read "@android:string/ok".
        if (getPackageId(resourceId) != 0x7f) {
            packageName = resources.getResourcePackageName(resourceId)
            separator = ":"
        } else {
            packageName = ""
            separator = ""
        }
        val typeName = resources.getResourceTypeName(resourceId)
        val entryName = resources.getResourceEntryName(resourceId)
        // Capacity counts "@" and "/" as the two 1s, so the builder is sized exactly and never
        // grows.
        return StringBuilder(packageName.length + 1 + separator.length + typeName.length + 1 + entryName.length)
            .append("@")
            .append(packageName)
            .append(separator)
            .append(typeName)
            .append("/")
            .append(entryName)
            .toString()
    }

    /**
     * Returns equivalent of [describeResource] but always successful, even if
     * the resource cannot be found.
     *
     * @param resources `Resources` instance used to determine resource name.
     * @param resourceId resource ID to use
     * @return human-readable description of the given resource ID, `NotFoundException` substituted
     * by hex representation of given [resourceId].
     * @see describeResource
     */
    @JvmStatic
    fun describeResourceOrId(resources: Resources?, resourceId: Int): String {
        val sb: String
        sb = try {
            describeResource(resources, resourceId)
        } catch (ex: Resources.NotFoundException) {
            // Returning here leaves the function directly, so the assignment and the later return
            // are skipped on NotFoundException.
            return formatAsHexId(resourceId)
        }
        return sb
    }

    /**
     * Returns hex representation of resourceId, e.g. `#7f110021`
     *
     * @param resourceId id of resource that should be converted to hex representation.
     * @return given [resourceId] formatted as hex representation.
     */
    fun formatAsHexId(resourceId: Int): String {
        // toHexString reads the int as unsigned and drops leading zeros, e.g. 0x0100 gives "#100"
        // and 0x80000000 gives "#80000000".
        return "#" + Integer.toHexString(resourceId)
    }

    /**
     * Resource IDs in Android are typically 32-bit integers, and the most significant 8 bits are used to represent the
     * package ID of the resource. As a result 24 right shift to isolate first 8 bits, and `0xFF` with a bitwise
     * AND to ensure that only the last 8 bits of the result are kept.
     *
     * @param resourceId resource id
     * @return package id of the given [resourceId].
     */
    fun getPackageId(resourceId: Int): Int {
        // ushr, not shr, keeps ids with the top bit set positive; 0x7f100059 gives 0x7f,
        // 0x01040000 gives 0x01, 0x80000001 gives 0x80.
        return resourceId ushr 24 and 0xFF
    }
}
