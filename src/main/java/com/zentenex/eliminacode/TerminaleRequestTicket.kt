/*
 * Requests a ticket for the department's sub-department id and publishes the whole successful JSON
 * reply to ticketDialogData.
 */
package com.zentenex.eliminacode

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun terminaleRequestTicket(
    apiUrl: String,
    piva: String,
    rep: RepartoItem,
    ticketDialogData: MutableState<JSONObject?>,
) {
    val response = callApi(
        apiUrl,
        mapOf(
            "action" to "request_ticket",
            "piva" to piva,
            "sotto_reparto_id" to rep.sottoRepartoId.toString(),
        ),
    )
    // A null or unsuccessful reply leaves the previous dialog data untouched.
    if (response != null && response.optBoolean("success", false)) {
        ticketDialogData.value = response
    }
}
