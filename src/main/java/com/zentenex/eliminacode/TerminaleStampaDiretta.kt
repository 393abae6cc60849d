/*
 * Prints a ticket directly to the printer at ipToUse, joining sigla and number into its label, so
 * A and 12 give A12. It shows a long Toast when printing fails.
 */
package com.zentenex.eliminacode

import android.content.Context
import android.widget.Toast

suspend fun terminaleStampaDiretta(
    ipToUse: String,
    aziendaStr: String?,
    piva: String,
    repNome: String?,
    srNome: String?,
    sigla: String,
    num: Int,
    attesa: Int,
    dataOraStr: String?,
    context: Context,
) {
    // All nullable texts must be non-null here, or the call throws before printing.
    val stampataConSuccesso: Boolean =
        stampaTicketDirettoIp(ipToUse, aziendaStr!!, piva, repNome!!, srNome!!, "$sigla$num", attesa, dataOraStr!!)
    if (!stampataConSuccesso) {
        // A blank address or a single dash counts as not configured rather than unreachable.
        val msg = if (ipToUse.isNotBlank() && ipToUse != "-") "Stampante $ipToUse non raggiungibile sulla rete" else "Indirizzo IP stampante non configurato"
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
