// Stand-in for the queue server, the web backend that the app talks to, for runs and tests on this
// machine: one company kept in memory, served by OkHttp's MockWebServer on 127.0.0.1. It answers the
// API actions under /public/api/, the display's media list and files beside them, /login.php,
// /display.php and the QR image route that qrCodeSportelloLoader calls (drawn by ZXing).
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

class QueueServer(port: Int = 0, private val mediaDir: File = File("stubs/media")) {
    class SottoReparto(val id: Int, val nome: String, val reparto: String, val sigla: String, var numeroAttuale: Int, var ultimoRichiesto: Int)
    class Sportello(val id: Int, val nome: String, val sottoReparto: SottoReparto, val stato: String)

    val piva = "01234567890"
    val psw = "segreta"
    val ragioneSociale = "Forno Rossi Srl"
    val sottoReparti = listOf(SottoReparto(1, "Pane", "Forno", "A", 0, 0), SottoReparto(2, "Torte", "Pasticceria", "B", 3, 5))
    private val sportelli = listOf(Sportello(1, "Sportello 1", sottoReparti[0], "attiva"), Sportello(2, "Sportello 2", sottoReparti[1], "manuale"))
    private val stampanti = listOf(listOf(1, "Cassa", "TM-T20", "127.0.0.1"), listOf(2, "Ingresso", "TM-T88", "127.0.0.2"))
    var timerSlider = 5
    val sessions: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    val qrRequests = mutableListOf<String>()
    private val server = MockWebServer()
    val url get() = "http://127.0.0.1:${server.port}"
    val apiUrl get() = "$url/public/api/api.php"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = try {
                synchronized(this@QueueServer) { route(request) }
            } catch (e: Exception) {
                reply(500, e.toString())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun stop() = server.shutdown()

    private fun form(text: String?) = text.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun reply(code: Int, body: Any, type: String = "text/html") = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", if (body is JSONObject) "application/json" else type)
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
                reply(200, png.readByteArray(), "image/png")
            }
            path == "/login.php" && post["partita_iva"] == piva && post["psw"] == psw -> {
                val id = UUID.randomUUID().toString().also { sessions += it }
                reply(302, "").addHeader("Set-Cookie", "PHPSESSID=$id; Path=/").addHeader("Location", "/display.php")
            }
            path == "/login.php" -> reply(401, "Credenziali non valide")
            path == "/display.php" -> {
                val cookie = request.getHeader("Cookie").orEmpty().substringAfter("PHPSESSID=").substringBefore(";")
                if (cookie !in sessions) return reply(403, "Accesso richiesto")
                reply(200, "<h1>$ragioneSociale</h1>" + sottoReparti.joinToString("") { "<p>${it.reparto} - ${it.nome}: ${it.sigla}${it.numeroAttuale}</p>" })
            }
            path == "/public/api/get_display_media.php" -> reply(200, displayMedia(query["piva"]))
            path.startsWith("/public/api/media/") && media.isFile -> reply(200, media.readBytes(), "application/octet-stream")
            path.startsWith("/public/api/") && request.method == "POST" -> reply(200, action(post))
            else -> reply(404, "Non trovato")
        }
    }

    private fun displayMedia(requestPiva: String?): JSONObject {
        if (requestPiva != piva) return JSONObject().put("success", false)
        val files = mediaDir.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.map {
            val type = if (it.name.startsWith("logo")) "logo" else if (it.extension in listOf("mp4", "webm")) "video" else "image"
            JSONObject().put("filename", it.name).put("url", "$url/public/api/media/${it.name}").put("size", it.length())
                .put("mtime", it.lastModified() / 1000).put("type", type)
        }
        return JSONObject().put("success", true).put("timer_slider", timerSlider).put("files", JSONArray(files))
    }

    private fun action(p: Map<String, String>): JSONObject {
        val fail = JSONObject().put("success", false)
        if (p["piva"] != piva) return fail.put("message", "Partita IVA non registrata")
        val ok = JSONObject().put("success", true).put("piva", piva).put("ragione_sociale", ragioneSociale)
        when (p["action"]) {
            "admin_login", "get_stampanti" -> return if (p["psw"] != psw) fail.put("message", "Password errata")
                else ok.put("stampanti", JSONArray(stampanti.map { (id, nome, modello, ip) ->
                    JSONObject().put("id", id).put("nome", nome).put("modello", modello).put("indirizzo_ip", ip)
                }))
            "login" -> {
                val s = sportelli.find { it.nome.equals(p["nome_sportello"], ignoreCase = true) } ?: return fail.put("message", "Sportello non trovato")
                return sottoReparto(ok, s.sottoReparto).put("sportello_id", s.id).put("sportello_nome", s.nome)
                    .put("stato", s.stato).put("is_manuale", s.stato == "manuale")
            }
            "get_reparti" -> return ok.put("reparti", JSONArray(sottoReparti.map {
                sottoReparto(JSONObject(), it).put("qr_url", "$url/public/ticket.php?piva=$piva&sotto_reparto_id=${it.id}")
            }))
            "request_ticket" -> {
                val s = sottoReparti.find { it.id.toString() == p["sotto_reparto_id"] } ?: return fail.put("message", "Reparto non trovato")
                s.ultimoRichiesto++
                return sottoReparto(ok, s).put("numero", s.ultimoRichiesto).put("attesa", s.ultimoRichiesto - s.numeroAttuale - 1)
                    .put("data_ora", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")))
            }
        }
        return fail.put("message", "Azione sconosciuta")
    }

    private fun sottoReparto(json: JSONObject, s: SottoReparto) = json.put("sotto_reparto_id", s.id).put("sotto_reparto_nome", s.nome)
        .put("reparto_nome", s.reparto).put("sigla", s.sigla).put("numero_attuale", s.numeroAttuale).put("ultimo_richiesto", s.ultimoRichiesto)
}

fun main(args: Array<String>) {
    val server = QueueServer(args.getOrNull(0)?.toInt() ?: 8080)
    println("Queue server stand-in: API URL ${server.apiUrl}, P.IVA ${server.piva}, password ${server.psw}")
    Thread.currentThread().join()
}
