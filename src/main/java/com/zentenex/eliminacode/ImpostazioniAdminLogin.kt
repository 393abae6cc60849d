/*
 * Logs an administrator in with the trimmed VAT number and the password. On success it stores the
 * company name, saves the credentials to the preferences and sets isAuthenticated. On failure it
 * sets errorMessage instead.
 */
package com.zentenex.eliminacode

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

suspend fun impostazioniAdminLogin(
    prefs: SharedPreferences,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    customApiUrl: MutableState<String>,
    piva: MutableState<String>,
    password: MutableState<String>,
    ragioneSociale: MutableState<String>,
    rememberPassword: MutableState<Boolean>,
    isAuthenticated: MutableState<Boolean>,
) {
    isLoading.value = true
    errorMessage.value = null
    val url = customApiUrl.value.trim()
    val params = mapOf(
        "action" to "admin_login",
        "piva" to piva.value.trim(),
        "psw" to password.value
    )
    val response = callApi(url, params)
    // Cleared before branching so the loading state ends whether the call succeeded, failed or
    // returned null.
    isLoading.value = false
    if (response != null && response.optBoolean("success", false)) {
        ragioneSociale.value = response.optString("ragione_sociale", "")
        prefs.edit()
            .putString("saved_piva", piva.value.trim())
            .putString("saved_psw", if (rememberPassword.value) password.value else "")
            .putBoolean("remember_psw", rememberPassword.value)
            .apply()
        isAuthenticated.value = true
    } else {
        // A null response or an empty message both fall back to the generic invalid-credentials
        // text.
        errorMessage.value = response?.optString("message")?.ifEmpty { null } ?: "Credenziali non valide o errore di rete"
    }
}
