/*
 * Logs a counter in by its typed name and the given VAT number. On success it builds a
 * SportelloSession from the reply and passes it to onLoginSuccess. Otherwise it sets errorMessage,
 * while isLoading tracks the call.
 */
package com.zentenex.eliminacode

import androidx.compose.runtime.MutableState

suspend fun loginScreenApiLogin(
    apiUrl: String,
    piva: String,
    onLoginSuccess: (SportelloSession) -> Unit,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    nomeSportello: MutableState<String>,
) {
    isLoading.value = true
    errorMessage.value = null
    val params = mapOf(
        "action" to "login",
        "piva" to piva,
        "nome_sportello" to nomeSportello.value.trim(),
    )
    val response = callApi(apiUrl, params)
    isLoading.value = false

    if (response != null && response.optBoolean("success", false)) {
        // Missing fields take defaults: sportello_nome keeps the typed name, piva keeps the
        // argument, numbers become 0 and stato becomes attiva. If is_manuale is absent, it is true
        // only when stato equals manuale ignoring case, so a stato of "Manuale" gives true.
        val session = SportelloSession(
            piva = response.optString("piva", piva),
            ragioneSociale = response.optString("ragione_sociale", ""),
            sportelloId = response.optInt("sportello_id", 0),
            sportelloNome = response.optString("sportello_nome", nomeSportello.value.trim()),
            sottoRepartoId = response.optInt("sotto_reparto_id", 0),
            sottoRepartoNome = response.optString("sotto_reparto_nome", ""),
            repartoNome = response.optString("reparto_nome", ""),
            sigla = response.optString("sigla", ""),
            numeroAttuale = response.optInt("numero_attuale", 0),
            ultimoRichiesto = response.optInt("ultimo_richiesto", 0),
            stato = response.optString("stato", "attiva"),
            isManuale = response.optBoolean("is_manuale", response.optString("stato", "attiva").equals("manuale", ignoreCase = true)),
        )
        onLoginSuccess(session)
    } else {
        // A null reply or an empty message gives the connection error text.
        errorMessage.value =
            response?.optString("message")?.ifEmpty { null } ?: "Errore di connessione al server. Verifica la rete o l'URL API."
    }
}
