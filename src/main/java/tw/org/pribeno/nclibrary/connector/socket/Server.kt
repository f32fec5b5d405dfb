/*
 * Runs one shared TCP server that accepts clients on a background thread, keeps them in a list and
 * reports each event to a single Listener. listen dereferences serverSocket, so initServer must
 * run first. Reads and writes of the client list lock on the singleton instance. stop sends a
 * close marker to every client, clears the list, closes the socket and interrupts the accept
 * thread; close also sets isClosed.
 */
package tw.org.pribeno.nclibrary.connector.socket

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.util.ArrayList

import tw.org.pribeno.nclibrary.tool.DebugLog

class Server private constructor() {
    interface Listener {
        fun onInit(address: InetAddress, port: Int)
        fun failed()
        fun onSocketConnect(client: Client, count: Int)
        fun onSocketDisconnect(client: Client, count: Int)
        fun onMessageReceived(client: Client, data: String) {}
        fun onStop()
    }

    val TAG = this.javaClass.simpleName

    private var clients = ArrayList<Client>()

    companion object {
        @Volatile
        private var instance: Server? = null
        // Double-checked locking: the first read takes no lock, and the second read inside
        // synchronized means only one Server is built; @Volatile makes the new reference visible
        // to other threads.
        fun instance(): Server = instance ?: synchronized(this) {
            instance ?: Server().also {
                instance = it
            }
        }
    }

    private var serverSocket: ServerSocket? = null
    private var currentWaitThread: Thread? = null
    private var isStop = false
    /**
     * Only close sets this, and only to true; listen clears isStop but leaves this flag as it is.
     */
    private var isClosed = false
    private var listener: Listener? = null
    private var port: Int = 8089

    // Shared by all clients; forwards incoming messages to the current listener.
    private val messageHolder = object : Client.MessageHolder {
        override fun onMessage(client: Client, data: String) {
            listener?.onMessageReceived(client, data)
        }
    }


    fun initServer(listener: Listener? = null): Server {
        this.listener = listener
        return initServer(port)
    }

    /**
     * A port above 65535 calls listener.failed(). If binding throws IOException, it retries on the
     * next port, so with 8089 busy it tries 8090, then 8091, and so on.
     */
    private fun initServer(port: Int): Server {
        if (port > 65535) {
            listener?.failed()
        }
        try {
            serverSocket = ServerSocket(port)
            listener?.onInit(serverSocket!!.inetAddress, port)
        } catch (e: IOException) {
            DebugLog.w(TAG, "port $port is busy, try next..")
            return initServer(port + 1)
        }
        return this
    }

    fun listen(): Server? {
        if (serverSocket!!.isClosed)
            initServer(this.port)
        isStop = false
        DebugLog.d(TAG, "Server initialized..")
        val server = this
        val t = Thread(object : Runnable {
            override fun run() {
                // The loop ends only after stop or close changes a flag. accept throws
                // SocketException once the socket is closed; that exception is swallowed and the
                // flags are checked again.
                while (!isClosed && !isStop) {
                    try {
                        DebugLog.d(TAG, "Wait for next connection..")
                        val socket = serverSocket!!.accept()
                        val client = Client(server, socket, messageHolder)
                        // Uses the same monitor as removeClient, broadcast and
                        // disConnectAllClients.
                        synchronized(instance()) { this@Server.clients.add(client) }
                        DebugLog.d(TAG, "New client added..")
                        listener?.onSocketConnect(client, clients.size)
                        client.handle()
                        DebugLog.d(TAG, "Now start client handler..")
                    } catch (e: SocketException) {
                    }
                }
            }

        })
        t.start()

        currentWaitThread = t
        return this
    }

    @Throws(IOException::class)
    fun removeClient(client: Client) {
        synchronized(instance()) {
            if (client.isConnected()) {
                client.disConnect()
                // The count passed is the list size before this client is removed.
                listener?.onSocketDisconnect(client, clients.size)
            }
            clients.remove(client)
        }
    }

    fun stop() {
        // Clients get the close marker before the server socket is closed.
        disConnectAllClients()
        isStop = true
        serverSocket?.close()
        currentWaitThread?.interrupt()
        listener?.onStop()
    }

    private fun disConnectAllClients() = synchronized(instance()) {
        for (client in clients) {
            client.send("<ServerClose>")
        }
        clients.clear()
    }

    fun broadcast(message: String) = synchronized(instance()) {
        for (client in clients) {
            client.send(message)
        }
    }

    fun close() {
        stop()
        isClosed = true
    }
}
