/*
 * Serves one connected socket: run, started on its own thread by handle, reads the input byte by
 * byte into a buffer, and each '>' byte closes a message that is decoded with charset and passed
 * to messageHolder. send writes one line back through the same socket. Reading stops on end of
 * stream, on a SocketException, or once disConnect clears connect, and every one of these paths
 * then removes the client from server.
 */
package tw.org.pribeno.nclibrary.connector.socket

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.net.Socket
import java.net.SocketException
import java.nio.charset.Charset
import kotlin.text.Charsets
import tw.org.pribeno.nclibrary.tool.DebugLog

class Client constructor(
        private val server: Server,
        val socket: Socket,
        private var messageHolder: MessageHolder?,
        private val charset: Charset? = Charsets.UTF_8
) : Runnable {
    private val tag by lazy { "${this.javaClass.simpleName} ${socket.remoteSocketAddress}" }
    private var connect = true
    /**
     * Lazily wraps the socket input; it is null if the stream cannot be obtained.
     */
    private val reader: BufferedInputStream? by lazy {
        try {
            BufferedInputStream(socket.getInputStream())
        } catch (ex: SocketException) {
            null
        }
    }
    private val writer: PrintWriter? by lazy {
        try {
            PrintWriter(socket.getOutputStream())
        } catch (ex: SocketException) {
            null
        }
    }
    /**
     * Most recently delivered message, logged when the stream ends.
     */
    private var lastMessage = ""

    interface MessageHolder {
        fun onMessage(client: Client, data: String)
    }

    fun handle() {
        Thread(this).start()
    }

    fun send(message: String) {
        DebugLog.d(tag, message)
        // Does nothing when the writer could not be created; flush pushes the line out at once.
        writer?.run {
            println(message)
            flush()
        }
    }

    fun isConnected(): Boolean {
        return connect
    }

    @Throws(IOException::class)
    fun disConnect() {
        try {
            // Cleared first so run leaves its loop after the next read returns or fails.
            connect = false
            reader?.close()
            writer?.close()
            socket.close()
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }
    }

    override fun run() {
        var data: Int
        val bufWriter = ByteArrayOutputStream()
        try {
            while (connect) {
                data = reader!!.read()

                if (data < 0) {
                    DebugLog.i(tag, "last message: $lastMessage")
                    break
                }

                bufWriter.write(data)

                // '>' terminates a message
                if (data == 62) {
                    // Buffers of two bytes or fewer, such as a lone '>', are dropped without a
                    // callback; the buffer is reset either way.
                    if (bufWriter.size() > 2) {
                        lastMessage = String(bufWriter.toByteArray(), charset!!)
                        messageHolder?.onMessage(this, lastMessage)
                    }
                    bufWriter.reset()
                }
            }
        } catch (ex: SocketException) {
            connect = false
        }

        server.removeClient(this)
        connect = false
    }
}
