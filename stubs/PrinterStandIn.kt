// Stand-in for the network ticket printer: listens on TCP 9100 here and writes out the text of each ticket,
// without its ESC/POS commands (ESC @ takes no parameter, the other ESC and GS ones that the app sends one).
package stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class PrinterStandIn {
    val tickets = CopyOnWriteArrayList<String>()
    private val socket = ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"))

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching { socket.accept().use { tickets += text(it.getInputStream().readBytes()).also(::println) } }
        }
    }

    fun close() = socket.close()

    private fun text(bytes: ByteArray): String {
        val out = StringBuilder()
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i].toInt() and 0xFF
            i += if (b == 0x1B && bytes.getOrNull(i + 1) == '@'.code.toByte()) 2 else if (b == 0x1B || b == 0x1D) 3 else 1
            if (b >= 0x20 || b == '\n'.code) out.append(b.toChar())
        }
        return out.toString()
    }
}

fun main() {
    PrinterStandIn()
    println("Printer stand-in listening on 127.0.0.1:9100")
    Thread.currentThread().join()
}
