/*
 * Supplies sockets of type ProtectedSocket through the standard SocketFactory interface, as one
 * shared instance created lazily by getInstance. Creating that instance starts a coroutine on the
 * main thread that subscribes forever to NetworkRepository's networkLive and copies each emitted
 * Network into the network field. Until the first emission that field stays null. Each
 * createSocket overload builds a short-lived argument holder and returns a ProtectedSocket made
 * from the same arguments.
 */
package app.network

import android.net.Network
import app.net.NetworkRepository
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ProtectedSocketFactory private constructor() : SocketFactory() {
    companion object {
        private var instance: ProtectedSocketFactory? = null

        /**
         * Checks instance, then checks again inside a lock on the class object, so a caller that
         * lost the race reuses the factory the other caller built.
         */
        fun getInstance(): ProtectedSocketFactory {
            if (instance == null) {
                synchronized(ProtectedSocketFactory::class.java) {
                    if (instance == null) {
                        instance = ProtectedSocketFactory()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Latest Network from the repository, written by the observer set up in init. It is null
     * before the first emission or whenever null is emitted.
     */
    private var network: Network? = null

    // The hidden descriptor accessors exist only on Android; they are looked up on first use, so
    // a missing one throws NoSuchMethodException there and not when the factory is created.
    private val descriptorInt by lazy { FileDescriptor::class.java.getDeclaredMethod("getInt\$") }
    private val socketDescriptor by lazy { Socket::class.java.getDeclaredMethod("getFileDescriptor\$") }

    init {

        // LiveData requires observeForever to be called on the main thread, hence
        // Dispatchers.Main. The observer is never removed, so this singleton keeps receiving
        // network changes for the life of the process.
        GlobalScope.launch(Dispatchers.Main) {
            val networkRepository = NetworkRepository.getInstance()
            networkRepository.networkLive.observeForever { network ->
                this@ProtectedSocketFactory.network = network
                NetworkHolder(network)
            }
        }
    }

    /**
     * Returns an unconnected socket that the caller connects later.
     */
    override fun createSocket(): Socket {
        return ProtectedSocket()
    }

    override fun createSocket(host: String, port: Int): Socket {
        HostPortArgs(host, port)
        return ProtectedSocket(host, port)
    }

    override fun createSocket(address: InetAddress, port: Int): Socket {
        AddressPortArgs(address, port)
        return ProtectedSocket(address, port)
    }

    override fun createSocket(host: String, port: Int, clientAddress: InetAddress, localPort: Int): Socket {
        HostPortClientArgs(host, port)
        return ProtectedSocket(host, port, clientAddress, localPort)
    }

    override fun createSocket(address: InetAddress, port: Int, clientAddress: InetAddress, localPort: Int): Socket {
        AddressPortClientArgs(address, port)
        return ProtectedSocket(address, port, clientAddress, localPort)
    }

    /**
     * Wraps a Network value; the observer in init builds one per emission and keeps none of them.
     */
    class NetworkHolder(val network: Network?)

    // Holders built from each request's arguments and then discarded.
    private class HostPortArgs(val host: String, val port: Int)
    private class AddressPortArgs(val address: InetAddress, val port: Int)
    private class HostPortClientArgs(val host: String, val port: Int)
    private class AddressPortClientArgs(val address: InetAddress, val port: Int)
}
