// Stand-in for the queue server, for runs and tests here: one company in memory, served by MockWebServer on
// 127.0.0.1: the API, the display's media, login and page, and the QR images that the app asks for (by ZXing).
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import okhttp3.mockwebserver.*
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class QueueServer(port: Int = 0) {
    private val mediaDir = File("stubs/media")
    class SottoReparto(val id: Int, val nome: String, val reparto: String, val sigla: String, var numeroAttuale: Int, var ultimoRichiesto: Int)

    val piva = "01234567890"
    val psw = "segreta"
    val ragioneSociale = "Forno Rossi Srl"
    val sottoReparti = listOf(SottoReparto(1, "Pane", "Forno", "A", 0, 0), SottoReparto(2, "Torte", "Pasticceria", "B", 3, 5))
    private val sportelli = listOf(Triple("Sportello 1", sottoReparti[0], "attiva"), Triple("Sportello 2", sottoReparti[1], "manuale"))
    private val stampanti = listOf(listOf(1, "Cassa", "TM-T20", "127.0.0.1"), listOf(2, "Ingresso", "TM-T88", "127.0.0.2"))
    var timerSlider = 5
    val sessions = mutableSetOf<String>()
    val qrRequests = mutableListOf<String>()
    private val server = MockWebServer()
    val url get() = "http://127.0.0.1:${server.port}"
    val apiUrl get() = "$url/public/api/api.php"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@QueueServer) { route(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun stop() = server.shutdown()

    private fun form(text: String?) = text.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun reply(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setBody(Buffer().write(body as? ByteArray ?: body.toString().toByteArray()))

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val query = form(request.requestUrl!!.encodedQuery)
        val post = form(request.body.readUtf8())
        val media = File(mediaDir, path.substringAfter("/public/api/media/"))
        return when {
            path == "/v1/create-qr-code/" -> {
                val (w, h) = query.getValue("size").split("x").map { it.toInt() }
                qrRequests += query.getValue("data")
                val png = Buffer()
                MatrixToImageWriter.writeToStream(QRCodeWriter().encode(query["data"], BarcodeFormat.QR_CODE, w, h), "PNG", png.outputStream())
                reply(200, png.readByteArray())
            }
            path == "/login.php" && post["partita_iva"] == piva && post["psw"] == psw -> {
                val id = UUID.randomUUID().toString().also { sessions += it }
                reply(302, "").addHeader("Set-Cookie", "PHPSESSID=$id; Path=/").addHeader("Location", "/display.php")
            }
            path == "/display.php" && request.getHeader("Cookie").orEmpty().substringAfter("PHPSESSID=").substringBefore(";") in sessions ->
                reply(200, "<h1>$ragioneSociale</h1>" + sottoReparti.joinToString("") { "<p>${it.reparto} - ${it.nome}: ${it.sigla}${it.numeroAttuale}</p>" })
            path == "/public/api/get_display_media.php" -> reply(200, displayMedia(query["piva"]))
            path.startsWith("/public/api/media/") && media.isFile -> reply(200, media.readBytes())
            path.startsWith("/public/api/") && request.method == "POST" -> reply(200, action(post))
            else -> reply(404, "Non trovato")
        }
    }

    private fun displayMedia(requestPiva: String?): JSONObject {
        if (requestPiva != piva) return JSONObject().put("success", false)
        val files = mediaDir.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.map {
            JSONObject().put("filename", it.name).put("url", "$url/public/api/media/${it.name}").put("size", it.length())
                .put("mtime", it.lastModified() / 1000).put("type", if (it.name.startsWith("logo")) "logo" else "image")
        }
        return JSONObject().put("success", true).put("timer_slider", timerSlider).put("files", JSONArray(files))
    }

    private fun action(p: Map<String, String>): JSONObject {
        val fail = JSONObject().put("success", false)
        if (p["piva"] != piva) return fail.put("message", "Partita IVA non registrata")
        val ok = JSONObject().put("success", true).put("piva", piva).put("ragione_sociale", ragioneSociale)
        return when (p["action"]) {
            "admin_login", "get_stampanti" -> if (p["psw"] != psw) fail.put("message", "Password errata") else
                ok.put("stampanti", JSONArray(stampanti.map { (id, nome, modello, ip) ->
                    JSONObject().put("id", id).put("nome", nome).put("modello", modello).put("indirizzo_ip", ip)
                }))
            "login" -> sportelli.find { it.first.equals(p["nome_sportello"], ignoreCase = true) }?.let { (nome, sr, stato) ->
                sottoReparto(ok, sr).put("sportello_id", sportelli.indexOfFirst { it.first == nome } + 1).put("sportello_nome", nome)
                    .put("stato", stato).put("is_manuale", stato == "manuale")
            } ?: fail.put("message", "Sportello non trovato")
            "get_reparti" -> ok.put("reparti", JSONArray(sottoReparti.map {
                sottoReparto(JSONObject(), it).put("qr_url", "$url/public/ticket.php?piva=$piva&sotto_reparto_id=${it.id}")
            }))
            "request_ticket" -> sottoReparti.find { it.id.toString() == p["sotto_reparto_id"] }?.let {
                it.ultimoRichiesto++
                sottoReparto(ok, it).put("numero", it.ultimoRichiesto).put("attesa", it.ultimoRichiesto - it.numeroAttuale - 1)
                    .put("data_ora", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")))
            } ?: fail.put("message", "Reparto non trovato")
            else -> fail
        }
    }

    private fun sottoReparto(json: JSONObject, s: SottoReparto) = json.put("sotto_reparto_id", s.id).put("sotto_reparto_nome", s.nome)
        .put("reparto_nome", s.reparto).put("sigla", s.sigla).put("numero_attuale", s.numeroAttuale).put("ultimo_richiesto", s.ultimoRichiesto)
}

fun main(args: Array<String>) {
    val server = QueueServer(args.getOrNull(0)?.toInt() ?: 8080)
    println("Queue server stand-in: API URL ${server.apiUrl}, P.IVA ${server.piva}, password ${server.psw}")
    Thread.currentThread().join()
}
