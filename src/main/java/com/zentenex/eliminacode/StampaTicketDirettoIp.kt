/*
 * Prints a ticket without a driver by opening a raw TCP socket to the printer's port 9100. It
 * sends a reset and centring command, then the ticket text, then a cut command, and reports the
 * outcome as a Boolean; failures print a stack trace and give false.
 */
package com.zentenex.eliminacode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

/** Sends the ticket as ESC/POS text to the network printer at [ip], port 9100; true once it is sent. */
suspend fun stampaTicketDirettoIp(
    ip: String, azienda: String, piva: String, repNome: String, srNome: String, codice: String, attesa: Int, dataOra: String,
): Boolean = withContext(Dispatchers.IO) {
    // A blank IP or "-" means no printer is set, and the function returns false without trying to
    // connect.
    if (ip.isBlank() || ip == "-") return@withContext false
    try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, 9100), 3000)
            // The three trailing newlines leave blank lines between the date and the cut.
            val text = "$azienda\nP.IVA $piva\n$repNome - $srNome\n\n$codice\n\nPersone in attesa: $attesa\n$dataOra\n\n\n"
            socket.getOutputStream().apply {
                write(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 1)) // ESC @: reset; ESC a 1: centred
                // Characters outside ISO-8859-1 are sent as '?'.
                write(text.toByteArray(Charsets.ISO_8859_1))
                write(byteArrayOf(0x1D, 0x56, 1)) // GS V 1: cut
            }
        }
        // Reached only after every write and the socket's close succeed; a refused connection or
        // the 3 s connect timeout goes to the catch instead.
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
