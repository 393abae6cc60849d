/*
 * Holds the Compose UI: a home menu of four buttons picks a screen by name, and each screen works
 * from the shared preferences that the settings screen writes. Settings saves the API URL, P.IVA,
 * password and chosen printer IP. The counter, kiosk and display screens read those keys when they
 * compose and pass them to the login, ticket, print and sync helpers. Network work runs in
 * coroutines, and the results come back through Compose state, which redraws the screen.
 */
package com.zentenex.eliminacode

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.*
import org.json.JSONObject

/** The settings that the parts share. */
fun Context.eliminaCodePrefs(): SharedPreferences = getSharedPreferences("eliminacode", Context.MODE_PRIVATE)

/**
 * Missing keys read as the empty string, so screens get an empty URL or P.IVA until settings are
 * saved.
 */
private fun SharedPreferences.text(key: String) = getString(key, "") ?: ""

@Composable
fun EliminaCodeApp() {
    val prefs = LocalContext.current.eliminaCodePrefs()
    // The empty string means home; rememberSaveable keeps the choice across activity recreation
    // such as rotation.
    var screen by rememberSaveable { mutableStateOf("") }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                if (screen.isEmpty()) {
                    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                    listOf("Sportello", "Terminale", "Display", "Impostazioni").forEach {
                        Button(onClick = { screen = it }, Modifier.fillMaxWidth()) { Text(it) }
                    }
                } else {
                    TextButton(onClick = { screen = "" }) { Text("< Home") }
                    // Any name other than the first three opens the settings screen.
                    when (screen) {
                        "Sportello" -> SportelloScreen(prefs)
                        "Terminale" -> TerminaleScreen(prefs)
                        "Display" -> DisplayScreen(prefs)
                        else -> ImpostazioniScreen(prefs)
                    }
                }
            }
        }
    }
}

@Composable
private fun Field(label: String, state: MutableState<String>, password: Boolean = false) {
    val transformation = if (password) PasswordVisualTransformation() else VisualTransformation.None
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, visualTransformation = transformation)
}

@Composable
private fun ErrorText(errorMessage: MutableState<String?>) = errorMessage.value?.let { Text(it, color = Color(0xFFC62828)) }

@Composable
private fun ImpostazioniScreen(prefs: SharedPreferences) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val customApiUrl = remember { mutableStateOf(prefs.text("customApiUrl")) }
    val piva = remember { mutableStateOf(prefs.text("saved_piva")) }
    val password = remember { mutableStateOf(prefs.text("saved_psw")) }
    // ragioneSociale and isAuthenticated start empty and false on every entry, so the admin logs
    // in again each time the screen opens, while the three fields start from saved values.
    val ragioneSociale = remember { mutableStateOf("") }
    val rememberPassword = remember { mutableStateOf(prefs.getBoolean("remember_psw", false)) }
    val isAuthenticated = remember { mutableStateOf(false) }
    var stampanti by remember { mutableStateOf(listOf<StampanteItem>()) }
    var printerIp by remember { mutableStateOf(prefs.text("printer_ip")) }
    Field("API URL", customApiUrl)
    Field("P.IVA", piva)
    Field("Password", password, password = true)
    Row {
        Checkbox(rememberPassword.value, { rememberPassword.value = it })
        Text("Ricorda password")
    }
    // The URL is saved, trimmed, before login starts, so it is kept even when login fails.
    Button(enabled = !isLoading.value, onClick = {
        prefs.edit().putString("customApiUrl", customApiUrl.value.trim()).apply()
        scope.launch {
            impostazioniAdminLogin(prefs, isLoading, errorMessage, customApiUrl, piva, password, ragioneSociale, rememberPassword, isAuthenticated)
            // Printers are fetched only after a successful login, with the URL and P.IVA trimmed
            // but the password as typed.
            if (isAuthenticated.value) stampanti = caricaStampanti(customApiUrl.value.trim(), piva.value.trim(), password.value)
        }
    }) { Text("Accedi") }
    ErrorText(errorMessage)
    if (isAuthenticated.value) {
        Text(ragioneSociale.value)
        // A row counts as selected when its IP matches, so two printers with the same IP show as
        // selected together.
        stampanti.forEach { s ->
            Row(Modifier.selectable(printerIp == s.indirizzoIp) {
                printerIp = s.indirizzoIp
                // apply writes to disk asynchronously but updates the in-memory value at once, so
                // other screens read the new IP straight away.
                prefs.edit().putString("printer_ip", s.indirizzoIp).apply()
            }) {
                // onClick is null because the whole row handles the selection.
                RadioButton(printerIp == s.indirizzoIp, null)
                Text("${s.nome} (${s.modello}) ${s.indirizzoIp}")
            }
        }
    }
}

@Composable
private fun SportelloScreen(prefs: SharedPreferences) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val nomeSportello = remember { mutableStateOf("") }
    var session by remember { mutableStateOf<SportelloSession?>(null) }
    // A local copy lets the delegated property be smart-cast from its nullable type.
    val s = session
    if (s == null) {
        Field("Nome sportello", nomeSportello)
        Button(enabled = !isLoading.value, onClick = {
            scope.launch {
                // Only the counter name comes from this screen; the URL and P.IVA are the ones
                // saved by settings.
                loginScreenApiLogin(prefs.text("customApiUrl"), prefs.text("saved_piva"), { session = it }, isLoading, errorMessage, nomeSportello)
            }
        }) { Text("Entra") }
        ErrorText(errorMessage)
    } else {
        Text("${s.sportelloNome} - ${s.ragioneSociale}")
        Text("Reparto: ${s.repartoNome} / ${s.sottoRepartoNome}")
        Text("Numero attuale: ${s.sigla}${s.numeroAttuale}")
        Text("Ultimo richiesto: ${s.sigla}${s.ultimoRichiesto}")
        Text("Stato: ${s.stato}, manuale: ${if (s.isManuale) "sì" else "no"}")
    }
}

@Composable
private fun TerminaleScreen(prefs: SharedPreferences) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val apiUrl = prefs.text("customApiUrl")
    val piva = prefs.text("saved_piva")
    var reparti by remember { mutableStateOf(listOf<RepartoItem>()) }
    val ticketDialogData = remember { mutableStateOf<JSONObject?>(null) }
    var qrReparto by remember { mutableStateOf<RepartoItem?>(null) }
    // Loads once per entry to the screen; a failed load leaves the list empty, so no buttons
    // appear.
    LaunchedEffect(Unit) { reparti = caricaReparti(apiUrl, piva) }
    reparti.forEach { rep ->
        Row {
            Button(onClick = { scope.launch { terminaleRequestTicket(apiUrl, piva, rep, ticketDialogData) } }) {
                Text("${rep.repartoNome} - ${rep.sottoRepartoNome}")
            }
            TextButton(onClick = { qrReparto = rep }) { Text("QR ${rep.sigla}") }
        }
    }
    // The dialog stays open while ticketDialogData holds a reply; both dismiss paths set it back
    // to null.
    ticketDialogData.value?.let { t ->
        val (azienda, repNome, srNome, dataOra) = listOf("ragione_sociale", "reparto_nome", "sotto_reparto_nome", "data_ora").map { t.optString(it) }
        AlertDialog(
            onDismissRequest = { ticketDialogData.value = null },
            title = { Text("Ticket ${t.optString("sigla")}${t.optInt("numero")}") },
            text = { Text("$azienda\n$repNome - $srNome\nPersone in attesa: ${t.optInt("attesa")}\n$dataOra") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch(Dispatchers.Main) {
                        // printer_ip is read at click time, not when the dialog opens, so a new IP
                        // saved in between is used by the next press.
                        terminaleStampaDiretta(
                            prefs.text("printer_ip"), azienda, piva, repNome, srNome, t.optString("sigla"), t.optInt("numero"),
                            t.optInt("attesa"), dataOra, context,
                        )
                    }
                }) { Text("Stampa") }
            },
            dismissButton = { TextButton(onClick = { ticketDialogData.value = null }) { Text("Chiudi") } },
        )
    }
    qrReparto?.let { rep ->
        val qrBitmap = remember(rep) { mutableStateOf<Bitmap?>(null) }
        // Loading runs on IO and restarts when rep changes; until the bitmap arrives the dialog
        // has an empty body.
        LaunchedEffect(rep) { withContext(Dispatchers.IO) { qrCodeSportelloLoader(rep, qrBitmap) } }
        AlertDialog(
            onDismissRequest = { qrReparto = null },
            title = { Text("${rep.repartoNome} - ${rep.sottoRepartoNome}") },
            text = { qrBitmap.value?.let { Image(it.asImageBitmap(), "QR ${rep.sigla}") } },
            confirmButton = { TextButton(onClick = { qrReparto = null }) { Text("Chiudi") } },
        )
    }
}

@Composable
private fun DisplayScreen(prefs: SharedPreferences) {
    val context = LocalContext.current
    val base = prefs.text("customApiUrl").substringBefore("/public/api/")
    val syncStatusText = remember { mutableStateOf("") }
    val timerSliderSeconds = remember { mutableStateOf(5) }
    val galleryItems = remember { mutableStateOf(listOf<LocalDisplayMedia>()) }
    val sessionReady = remember { mutableStateOf(false) }
    // Sync starts once per entry, on IO, and fills the status text, slide seconds, gallery and
    // sessionReady.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            displayWebViewSync(
                prefs.text("saved_piva"), prefs.text("saved_psw"), base, context,
                syncStatusText, timerSliderSeconds, galleryItems, sessionReady,
            )
        }
    }
    if (!sessionReady.value) {
        Text(syncStatusText.value)
        // Until the session is ready only the status text is shown.
        return
    }
    // The factory runs once, so the page loads once and later recompositions do not reload it.
    AndroidView({ WebView(it).apply { settings.javaScriptEnabled = true; loadUrl("$base/display.php") } }, Modifier.fillMaxWidth().height(240.dp))
    var index by remember { mutableStateOf(0) }
    // The loop restarts with the new delay whenever the timer value changes. index grows without
    // bound and is folded into range below.
    LaunchedEffect(timerSliderSeconds.value) {
        while (true) {
            delay(timerSliderSeconds.value * 1000L)
            index++
        }
    }
    val items = galleryItems.value
    if (items.isEmpty()) return
    // Example: index 7 with 3 items shows item 1.
    val media = items[index % items.size].file
    // A file that cannot be decoded gives null, and nothing is shown for that tick.
    BitmapFactory.decodeFile(media.path)?.let { Image(it.asImageBitmap(), media.name, Modifier.fillMaxWidth()) }
}
