/*
 * Drives the whole app under Robolectric against a local QueueServer and, in the printing test, a
 * PrinterStandIn on port 9100. Each test writes the settings that an admin login leaves and opens
 * a part from home. It then polls the Compose tree, toasts, preferences, the display cache and the
 * server's recorded requests until the expected state appears. The companion routes every https
 * request to the current test's server, so QR images come from it too.
 */
package com.zentenex.eliminacode

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PrinterStandIn
import stubs.QueueServer
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.net.URLStreamHandler

@RunWith(RobolectricTestRunner::class)
class EliminaCodeAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Each test instance starts its own server and points the https redirect at it; stopServer
     * shuts the server down after the test.
     */
    private val server = QueueServer().also { qrServer = it.url }
    private val prefs get() = rule.activity.eliminaCodePrefs()
    /**
     * Binds a free port and closes it at once, so nothing listens at this URL and calls to it take
     * the network error paths.
     */
    private val closedApiUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/public/api/api.php" }
    /**
     * The display cache for the server's P.IVA, created on demand so tests can seed it or list it.
     */
    private val cache get() = File(rule.activity.filesDir, "display_cache/${server.piva}").apply { mkdirs() }

    @After
    fun stopServer() = server.stop()

    /** Waits for [condition]; waitForIdle runs what the app posts to Dispatchers.Main. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); condition() }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun imageShown(name: String) = rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    /** Opens [part] with the settings that the admin's login leaves. */
    private fun open(part: String, apiUrl: String = server.apiUrl) {
        // commit writes synchronously, so the screen finds these values when the click composes
        // it.
        prefs.edit().putString("customApiUrl", apiUrl).putString("saved_piva", server.piva).putString("saved_psw", server.psw).commit()
        click(part)
    }

    /**
     * Each ticket advances the server's counter, so codes follow the order of calls: A1, then A2.
     */
    private fun takeTicket(code: String) {
        waitFor { shown("Forno - Pane") }
        click("Forno - Pane")
        waitFor { shown("Ticket $code") }
    }

    /**
     * Searches the view tree depth-first and returns the first WebView it finds.
     */
    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun startShowsHomeWithItsParts() {
        listOf(rule.activity.getString(R.string.app_name), "Sportello", "Terminale", "Display", "Impostazioni")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun adminLoginShowsErrorsThenCompanyAndKeepsChosenPrinter() {
        click("Impostazioni")
        // closedApiUrl makes the first login fail on the network rather than on the password.
        type("API URL", closedApiUrl)
        type("P.IVA", server.piva)
        type("Password", "sbagliata")
        click("Accedi")
        waitFor { shown("Credenziali non valide o errore di rete") }
        // The surrounding spaces check that the URL is trimmed before use.
        type("API URL", " ${server.apiUrl} ")
        click("Accedi")
        waitFor { shown("Password errata") }
        type("Password", server.psw)
        click("Accedi")
        waitFor { shown("Ingresso (TM-T88) 127.0.0.2") }
        rule.onNodeWithText(server.ragioneSociale).assertExists()
        rule.onNodeWithText("Ingresso (TM-T88) 127.0.0.2").performScrollTo().performClick()
        // Expects the trimmed URL, the P.IVA and the clicked printer's IP in preferences.
        assertEquals(listOf(server.apiUrl, server.piva, "127.0.0.2"), listOf("customApiUrl", "saved_piva", "printer_ip").map { prefs.getString(it, null) })
    }

    @Test
    fun counterLoginShowsSessionOrServerMessage() {
        open("Sportello")
        type("Nome sportello", "Sportello 9")
        click("Entra")
        waitFor { shown("Sportello non trovato") }
        // Changes the server's state between logins; Sportello 2 serves Torte, with sigla B and
        // ultimoRichiesto 5.
        server.sottoReparti[1].numeroAttuale = 4
        type("Nome sportello", "Sportello 2")
        click("Entra")
        waitFor { shown("Numero attuale: B4") }
        listOf("Reparto: Pasticceria / Torte", "Ultimo richiesto: B5", "Stato: manuale, manuale: sì").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun kioskTicketsGetNextNumbersAndPrintOrShowWhyNot() {
        val printer = PrinterStandIn()
        open("Terminale")
        takeTicket("A1")
        click("Stampa")
        // No printer_ip is saved yet, so printing must end in this toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Indirizzo IP stampante non configurato" }
        click("Chiudi")
        takeTicket("A2")
        // Worked: after A2, ultimoRichiesto is 2 and numeroAttuale 0, so the server reports 2 - 0
        // - 1 = 1 waiting.
        rule.onNodeWithText("Persone in attesa: 1", substring = true).assertExists()
        prefs.edit().putString("printer_ip", "127.0.0.1").commit()
        click("Stampa")
        waitFor { printer.tickets.isNotEmpty() }
        printer.close()
        assertTrue(printer.tickets[0], "\nA2\n" in printer.tickets[0])
        prefs.edit().putString("printer_ip", "127.0.0.2").commit()
        click("Stampa")
        waitFor { ShadowToast.getTextOfLatestToast() == "Stampante 127.0.0.2 non raggiungibile sulla rete" }
    }

    @Test
    fun repartoQrCodeShowsBitmapDrawnFromItsQrUrl() {
        open("Terminale")
        waitFor { shown("QR B") }
        click("QR B")
        waitFor { imageShown("QR B") }
        // Expects exactly one QR request, whose data is the department's qr_url.
        assertEquals(listOf("${server.url}/public/ticket.php?piva=${server.piva}&sotto_reparto_id=2"), server.qrRequests)
        val modifiers = rule.onNodeWithContentDescription("QR B").fetchSemanticsNode().layoutInfo.getModifierInfo()
        // Checks the image modifier's text for a 500 x 500 source bitmap.
        assertTrue(modifiers.any { "srcSize=500 x 500" in it.modifier.toString() })
    }

    @Test
    fun displaySyncsGalleryAndOpensPageWithSession() {
        // A cached file that the server no longer lists; the test expects it to be removed.
        File(cache, "vecchio.png").writeText("non più in elenco")
        // One second per slide keeps the wait short.
        server.timerSlider = 1
        open("Display")
        val slides = mutableListOf<String>()
        waitFor {
            // Records each image as it appears, skipping repeats of the last one, until three
            // changes are seen.
            listOf("01_benvenuti.png", "02_offerte.png", "logo.png").filter { imageShown(it) && slides.lastOrNull() != it }.forEach { slides += it }
            slides.size == 3
        }
        // The logo is cached but is not a slide, so the rotation wraps back to the first image.
        assertEquals(listOf("01_benvenuti.png", "02_offerte.png", "01_benvenuti.png"), slides)
        assertEquals(listOf("01_benvenuti.png", "02_offerte.png", "logo.png"), cache.list()!!.sorted())
        assertEquals("${server.url}/display.php", shadowOf(webView(rule.activity.window.decorView)).lastLoadedUrl)
        // The WebView's cookie must be a session that the server issued at login.
        assertTrue(CookieManager.getInstance().getCookie(server.url).substringAfter("PHPSESSID=") in server.sessions)
    }

    @Test
    fun displayShowsCachedFilesWithServerDown() {
        // Seeds the cache, then points at a closed port, so the image can only come from the
        // cache.
        File("stubs/media/02_offerte.png").copyTo(File(cache, "02_offerte.png"))
        open("Display", closedApiUrl)
        waitFor { imageShown("02_offerte.png") }
    }

    companion object {
        /**
         * Set by each new test instance, so the single handler follows the current server.
         */
        private var qrServer = ""

        /**
         * URL.setURLStreamHandlerFactory can be set only once per JVM and throws on a second call,
         * so it lives in the companion's init.
         */
        init {
            // The QR service (the app's only https) goes to the queue server stand-in.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    // u.file keeps the path and query of the https URL, which are sent to the
                    // queue server over plain http.
                    override fun openConnection(u: URL) = URL(qrServer + u.file).openConnection()
                }
            }
        }
    }
}
