package com.zentenex.eliminacode

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.WebView
import android.widget.VideoView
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

/** The settings that the parts share: customApiUrl, saved_piva, saved_psw, remember_psw, printer_ip. */
fun Context.eliminaCodePrefs(): SharedPreferences = getSharedPreferences("eliminacode", Context.MODE_PRIVATE)

private fun SharedPreferences.text(key: String) = getString(key, "") ?: ""

@Composable
fun EliminaCodeApp() {
    val prefs = LocalContext.current.eliminaCodePrefs()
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
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
private fun Status(isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>) {
    if (isLoading.value) Text("Caricamento...")
    errorMessage.value?.let { Text(it, color = Color(0xFFC62828)) }
}

@Composable
private fun ImpostazioniScreen(prefs: SharedPreferences) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val customApiUrl = remember { mutableStateOf(prefs.text("customApiUrl")) }
    val piva = remember { mutableStateOf(prefs.text("saved_piva")) }
    val password = remember { mutableStateOf(prefs.text("saved_psw")) }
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
        Text("Ricorda password", Modifier.padding(top = 12.dp))
    }
    Button(enabled = !isLoading.value, onClick = {
        prefs.edit().putString("customApiUrl", customApiUrl.value.trim()).apply()
        scope.launch {
            impostazioniAdminLogin(prefs, isLoading, errorMessage, customApiUrl, piva, password, ragioneSociale, rememberPassword, isAuthenticated)
            if (isAuthenticated.value) stampanti = caricaStampanti(customApiUrl.value.trim(), piva.value.trim(), password.value)
        }
    }) { Text("Accedi") }
    Status(isLoading, errorMessage)
    if (isAuthenticated.value) {
        Text(ragioneSociale.value, style = MaterialTheme.typography.titleMedium)
        Text("Stampante del terminale:")
        stampanti.forEach { s ->
            Row(Modifier.selectable(printerIp == s.indirizzoIp) {
                printerIp = s.indirizzoIp
                prefs.edit().putString("printer_ip", s.indirizzoIp).apply()
            }) {
                RadioButton(printerIp == s.indirizzoIp, null)
                Text("${s.nome} (${s.modello}) ${s.indirizzoIp}", Modifier.padding(top = 12.dp))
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
    val s = session
    if (s == null) {
        Field("Nome sportello", nomeSportello)
        Button(enabled = !isLoading.value, onClick = {
            scope.launch {
                loginScreenApiLogin(prefs.text("customApiUrl"), prefs.text("saved_piva"), { session = it }, isLoading, errorMessage, nomeSportello)
            }
        }) { Text("Entra") }
        Status(isLoading, errorMessage)
    } else {
        Text("${s.sportelloNome} - ${s.ragioneSociale}", style = MaterialTheme.typography.titleMedium)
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
    LaunchedEffect(Unit) { reparti = caricaReparti(apiUrl, piva) }
    reparti.forEach { rep ->
        Row {
            Button(onClick = { scope.launch { terminaleRequestTicket(apiUrl, piva, rep, ticketDialogData) } }) {
                Text("${rep.repartoNome} - ${rep.sottoRepartoNome}")
            }
            TextButton(onClick = { qrReparto = rep }) { Text("QR ${rep.sigla}") }
        }
    }
    ticketDialogData.value?.let { t ->
        val codice = t.optString("sigla") + t.optInt("numero")
        AlertDialog(
            onDismissRequest = { ticketDialogData.value = null },
            title = { Text("Ticket $codice") },
            text = {
                Text(
                    "${t.optString("ragione_sociale")}\n${t.optString("reparto_nome")} - ${t.optString("sotto_reparto_nome")}\n" +
                        "Persone in attesa: ${t.optInt("attesa")}\n${t.optString("data_ora")}"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch(Dispatchers.Main) {
                        terminaleStampaDiretta(
                            prefs.text("printer_ip"), t.optString("ragione_sociale"), piva, t.optString("reparto_nome"),
                            t.optString("sotto_reparto_nome"), t.optString("sigla"), t.optInt("numero"), t.optInt("attesa"),
                            t.optString("data_ora"), context,
                        )
                    }
                }) { Text("Stampa") }
            },
            dismissButton = { TextButton(onClick = { ticketDialogData.value = null }) { Text("Chiudi") } },
        )
    }
    qrReparto?.let { rep ->
        val qrBitmap = remember(rep) { mutableStateOf<Bitmap?>(null) }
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
        return
    }
    AndroidView({ WebView(it).apply { settings.javaScriptEnabled = true; loadUrl("$base/display.php") } }, Modifier.fillMaxWidth().height(240.dp))
    var index by remember { mutableStateOf(0) }
    LaunchedEffect(timerSliderSeconds.value) {
        while (true) {
            delay(timerSliderSeconds.value * 1000L)
            index++
        }
    }
    val items = galleryItems.value
    if (items.isEmpty()) return
    val media = items[index % items.size]
    key(media) {
        if (media.type.equals("video", ignoreCase = true)) {
            AndroidView({ VideoView(it).apply { setVideoPath(media.file.path); start() } }, Modifier.fillMaxWidth().height(240.dp))
        } else {
            BitmapFactory.decodeFile(media.file.path)?.let { Image(it.asImageBitmap(), media.file.name, Modifier.fillMaxWidth()) }
        }
    }
}
