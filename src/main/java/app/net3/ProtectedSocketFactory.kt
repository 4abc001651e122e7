/*
 * Supplies OkHttp with sockets: every createSocket overload logs its target, then builds a
 * ProtectedSocket with the same arguments. One shared instance is handed out through getInstance.
 * Creating that instance starts a main-thread observer that logs each network value
 * NetworkRepository publishes.
 */
package app.net3

import app.network2.NetworkRepository
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 创建 ProtectedSocket 的 SocketFactory
 */
internal class ProtectedSocketFactory : SocketFactory() {
    companion object SingletonHolder {
        private var instance: ProtectedSocketFactory? = null

        /**
         * Checks once without the lock and again inside it, so concurrent first calls build a
         * single instance.
         */
        fun getInstance(): ProtectedSocketFactory =
        //DCL
            instance ?: synchronized(ProtectedSocketFactory::class.java) {
                instance ?: ProtectedSocketFactory().also { instance = it }
            }
    }

    init {
        // observeForever has to be called on the main thread, hence Dispatchers.Main; nothing here
        // ever removes the observer.
        GlobalScope.launch(Dispatchers.Main) {
            NetworkRepository.getInstance().networkData.observeForever {
                this@ProtectedSocketFactory.log { "network is $it" }
            }
        }
    }

    /**
     * Returns an unconnected socket, which OkHttp connects itself afterwards.
     */
    override fun createSocket(): Socket = ProtectedSocket()

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket {
        host.log { "host=$host, port=$port" }
        return ProtectedSocket(host, port)
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int): Socket {
        // hostName may trigger a reverse DNS lookup when the InetAddress was created from a raw
        // IP.
        address.log { "host=${address.hostName}, port=$port" }
        return ProtectedSocket(address, port)
    }

    @Throws(IOException::class)
    override fun createSocket(
        host: String,
        port: Int,
        clientAddress: InetAddress,
        localPort: Int,
    ): Socket {
        host.log { "host=$host, port=$port" }
        return ProtectedSocket(host, port, clientAddress, localPort)
    }

    @Throws(IOException::class)
    override fun createSocket(
        address: InetAddress,
        port: Int,
        clientAddress: InetAddress,
        localPort: Int,
    ): Socket {
        address.log { "host=${address.hostName}, port=$port" }
        return ProtectedSocket(address, port, clientAddress, localPort)
    }
}
