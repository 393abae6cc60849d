/*
 * Fetches the queue server's data: callApi posts a form and parses the JSON reply, callApiList
 * keeps an array from replies whose success flag is true, and the two loaders map that array's
 * objects into printer and department items. Network and parse failures end as null or an empty
 * list, so callers get no exception from a refused connection or a bad body.
 */
package com.zentenex.eliminacode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Posts [params] as a form to [url] on Dispatchers.IO; the JSON answer, or null on any failure. */
suspend fun callApi(url: String, params: Map<String, String>): JSONObject? = withContext(Dispatchers.IO) {
    // Any exception lands in the catch below, such as a refused connection, an 8 s timeout or a
    // body that is not JSON. An HTTP status of 400 or more also makes inputStream throw, so error
    // pages give null too.
    try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Only values are URL-encoded and keys go in as written, so keys must be plain form-safe
        // names like the ones passed below; for example piva=012 and psw=a b gives
        // piva=012&psw=a+b.
        val postData = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        conn.outputStream.use { it.write(postData.toByteArray()) }
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

private suspend fun callApiList(url: String, params: Map<String, String>, key: String): List<JSONObject> {
    // A null reply, a success flag that is missing or false, or a missing key all give an empty
    // array, so callers get an empty list, never null.
    val array = callApi(url, params)?.takeIf { it.optBoolean("success", false) }?.optJSONArray(key) ?: JSONArray()
    // getJSONObject throws if an element of the array is not an object.
    return (0 until array.length()).map { array.getJSONObject(it) }
}

suspend fun caricaStampanti(apiUrl: String, piva: String, password: String): List<StampanteItem> =
    callApiList(apiUrl, mapOf("action" to "get_stampanti", "piva" to piva, "psw" to password), "stampanti").map {
        // Missing fields become 0 or the empty string through optInt and optString.
        StampanteItem(it.optInt("id"), it.optString("nome"), it.optString("modello"), it.optString("indirizzo_ip"))
    }

suspend fun caricaReparti(apiUrl: String, piva: String): List<RepartoItem> =
    callApiList(apiUrl, mapOf("action" to "get_reparti", "piva" to piva), "reparti").map {
        RepartoItem(
            it.optInt("sotto_reparto_id"), it.optString("sotto_reparto_nome"), it.optString("reparto_nome"),
            it.optString("sigla"), it.optInt("numero_attuale"), it.optInt("ultimo_richiesto"), it.optString("qr_url"),
        )
    }
