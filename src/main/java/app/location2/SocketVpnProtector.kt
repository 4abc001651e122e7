package app.location2

import android.annotation.SuppressLint
import java.io.FileDescriptor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.Socket

/**
 * Keeps a socket outside the VPN tunnel by calling the hidden
 * `android.net.NetworkUtils.protectFromVpn` through reflection.
 */
internal object SocketVpnProtector {

    /**
     * Looked up on the first protectSocket, so a missing method makes that call return false
     * instead of failing initialisation.
     */
    @delegate:SuppressLint("DiscouragedPrivateApi")
    val getFileDescriptorMethod: Method by lazy {
        Socket::class.java.getDeclaredMethod("getFileDescriptor$")
    }

    // Resolved once, on the first protect call.
    var networkUtilsClass: Class<*>? = null
    var protectFromVpnMethod: Method? = null

    // Pulls the FileDescriptor off the socket and protects it; any failure yields false.
    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    fun protectSocket(socket: Socket): Boolean = try {
        val descriptor = getFileDescriptorMethod.invoke(socket) as? FileDescriptor
        // A null or non-FileDescriptor result leaves nothing to protect.
        if (descriptor == null) false else protectFileDescriptor(descriptor)
    } catch (ignored: Exception) {
        false
    }

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
    )
    fun protectFileDescriptor(descriptor: FileDescriptor): Boolean {
        if (networkUtilsClass == null) {
            // Double-checked under the class lock so the reflective lookup runs only once.
            synchronized(SocketVpnProtector::class.java) {
                if (networkUtilsClass == null) {
                    Class.forName("android.net.NetworkUtils")
                        .also { networkUtilsClass = it }
                        .also {
                            // The class is stored before this lookup; if it throws, later calls
                            // skip the lookup and return false.
                            protectFromVpnMethod =
                                it.getDeclaredMethod("protectFromVpn", FileDescriptor::class.java)
                        }
                }
            }
        }
        // A missing method, or a null or non-Boolean result, counts as false.
        return protectFromVpnMethod?.let { method ->
            method.invoke(networkUtilsClass, descriptor) as? Boolean
        } ?: false
    }
}
