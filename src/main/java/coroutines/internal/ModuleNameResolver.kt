/*
 * Finds Class.getModule, Module.getDescriptor and ModuleDescriptor.name by reflection once, caches
 * them as a ModuleInfo, and chains the three calls on each lookup. If any of them cannot be found,
 * the shared all-null FAILED instance is cached, so later lookups return null at once without
 * retrying. The cache is a plain var, so concurrent first calls may each build it.
 */
package coroutines.internal

import java.lang.reflect.Method

/**
 * Retrieves the Java 9 module name of a continuation's class via reflection.
 */
internal object ModuleNameResolver {

    fun getModuleName(continuation: BaseContinuationImpl): String? {
        val info = cachedModuleInfo ?: createModuleInfo(continuation)
        if (info === FAILED) return null // module info could not be created
        // Each step stops with null if its method is null or the invoke returns null; an unnamed
        // module has a null descriptor.
        val module = info.getModuleMethod?.invoke(continuation::class.java) ?: return null
        val descriptor = info.getDescriptorMethod?.invoke(module) ?: return null
        return info.nameMethod?.invoke(descriptor) as? String
    }

    private var cachedModuleInfo: ModuleInfo? = null

    fun createModuleInfo(continuation: BaseContinuationImpl): ModuleInfo =
        try {
            val getModuleMethod = Class::class.java.getDeclaredMethod("getModule")
            val getDescriptorMethod = continuation::class.java.classLoader
                .loadClass("java.lang.Module")
                .getDeclaredMethod("getDescriptor")
            val nameMethod = continuation::class.java.classLoader
                .loadClass("java.lang.module.ModuleDescriptor")
                .getDeclaredMethod("name")
            ModuleInfo(getModuleMethod, getDescriptorMethod, nameMethod)
                .also { cachedModuleInfo = it }
        } catch (e: Exception) {
            // no module system available, cache the failure
            FAILED
                .also { cachedModuleInfo = it }
        }

    private val FAILED = ModuleInfo(null, null, null)

    class ModuleInfo(
        val getModuleMethod: Method?,
        val getDescriptorMethod: Method?,
        val nameMethod: Method?
    )
}
