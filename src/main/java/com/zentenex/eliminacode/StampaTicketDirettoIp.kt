package com.zentenex.eliminacode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

/** Sends the ticket as ESC/POS text to the network printer at [ip], port 9100; true once it is sent. */
suspend fun stampaTicketDirettoIp(
    ip: String,
    azienda: String,
    piva: String,
    repNome: String,
    srNome: String,
    codice: String,
    attesa: Int,
    dataOra: String,
): Boolean = withContext(Dispatchers.IO) {
    if (ip.isBlank() || ip == "-") return@withContext false
    try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, 9100), 3000)
            val esc = 0x1B.toByte()
            val gs = 0x1D.toByte()
            val text = "$azienda\nP.IVA $piva\n$repNome - $srNome\n\n$codice\n\nPersone in attesa: $attesa\n$dataOra\n\n\n"
            socket.getOutputStream().apply {
                write(byteArrayOf(esc, '@'.code.toByte(), esc, 'a'.code.toByte(), 1))
                write(text.toByteArray(Charsets.ISO_8859_1))
                write(byteArrayOf(gs, 'V'.code.toByte(), 1))
                flush()
            }
        }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
