/*
 * Logs in once by posting the credentials to login.php and copying any Set-Cookie headers into the
 * shared WebView CookieManager, then repeats a sync pass every 60 seconds. Each pass fetches the
 * media list as JSON, downloads files that are missing, empty or the wrong size into a per-piva
 * cache folder through temporary files, and deletes cached files the server no longer lists. Timer
 * and gallery results are written to Compose state only on the Main dispatcher. Status text, the
 * cached-file fallback and sessionReady are handled only on the first pass, and the loop has no
 * exit condition.
 */
package com.zentenex.eliminacode

import android.content.Context
import android.webkit.CookieManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Compares canonical paths and requires the separator after the base, so a name like "../x" or a
 * sibling folder such as "abc2" next to "abc" is rejected, and so is a name that resolves to the
 * folder itself.
 */
private fun isWithinDir(dir: java.io.File, file: java.io.File): Boolean {
    val basePath = dir.canonicalFile.path
    val targetPath = file.canonicalFile.path
    return targetPath.startsWith(basePath + java.io.File.separator)
}

/**
 * All four MutableState arguments are written only inside withContext(Dispatchers.Main).
 */
suspend fun displayWebViewSync(
    piva: String,
    password: String,
    base: String,
    context: Context,
    syncStatusText: MutableState<String>,
    timerSliderSeconds: MutableState<Int>,
    galleryItems: MutableState<List<LocalDisplayMedia>>,
    sessionReady: MutableState<Boolean>
) {
    try {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Login runs only when both credentials are present; any failure is only printed, and
        // syncing continues with whatever cookies already exist.
        if (piva.isNotBlank() && password.isNotBlank()) {
            val loginUrl = URL("$base/login.php")
            val conn = loginUrl.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Redirects are not followed, so the Set-Cookie headers are read from the login
            // response itself.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            val postData = "partita_iva=${URLEncoder.encode(piva, "UTF-8")}&psw=${URLEncoder.encode(password, "UTF-8")}"
            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(postData)
                writer.flush()
            }
            // Reading responseCode forces the request to complete before the response headers are
            // inspected.
            conn.responseCode
            // The lowercase key is tried only when "Set-Cookie" returns no list.
            conn.headerFields["Set-Cookie"]?.forEach { cookie ->
                cookieManager.setCookie(base, cookie)
            } ?: conn.headerFields["set-cookie"]?.forEach { cookie ->
                cookieManager.setCookie(base, cookie)
            }
            // Flushing persists the cookies so a WebView created later can send them.
            cookieManager.flush()
            conn.disconnect()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    val cacheDir = java.io.File(context.filesDir, "display_cache/$piva")
    cacheDir.mkdirs()

    // Cleared only after the first pass and its delay, so the status text, fallback and
    // sessionReady run once.
    var isFirstSync = true

    while (true) {
        var syncSuccess = false
        // A blank piva skips fetching, but the pass still marks the session ready and waits.
        if (piva.isNotBlank()) {
            if (isFirstSync) {
                withContext(Dispatchers.Main) {
                    showStartStatus(syncStatusText)
                }
            }

            try {
                val encodedPiva = URLEncoder.encode(piva, "UTF-8")
                val timestamp = System.currentTimeMillis()
                // The _t timestamp gives each request a distinct URL so an intermediate cache
                // cannot return a stale list.
                val apiUrl = URL("$base/public/api/get_display_media.php?piva=$encodedPiva&_t=$timestamp")
                val apiConn = apiUrl.openConnection() as HttpURLConnection
                apiConn.connectTimeout = 8000
                apiConn.readTimeout = 8000
                
                if (apiConn.responseCode == 200) {
                    val jsonStr = apiConn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(jsonStr)
                    
                    if (json.optBoolean("success", false)) {
                        // A missing value gives 5; zero or negative values become 1.
                        val fetchedTimer = json.optInt("timer_slider", 5).coerceAtLeast(1)
                        val filesArray = json.optJSONArray("files")
                        // Names kept here are the only ones that survive the pruning step below.
                        val remoteFilesSet = linkedSetOf<String>()
                        val parsedFiles = mutableListOf<Triple<String, String, Long>>()
                        
                        val listToDownload = mutableListOf<Triple<String, String, Long>>()
                        val fetchedMediaList = mutableListOf<LocalDisplayMedia>()

                        if (filesArray != null) {
                            for (i in 0 until filesArray.length()) {
                                val obj = filesArray.getJSONObject(i)
                                val filename = obj.optString("filename")
                                val relativeUrl = obj.optString("url")
                                val expectedSize = obj.optLong("size", 0L)
                                val mtime = obj.optLong("mtime", 0L)
                                val type = obj.optString("type", "image")

                                // Entries lacking a filename or url, or escaping the cache folder,
                                // are ignored, so a local file with such a name is later deleted.
                                if (filename.isNotBlank() && relativeUrl.isNotBlank() && isWithinDir(cacheDir, java.io.File(cacheDir, filename))) {
                                    remoteFilesSet.add(filename)
                                    parsedFiles.add(Triple(filename, type, mtime))

                                    val localFile = java.io.File(cacheDir, filename)
                                    // With size 0 only existence and non-emptiness are checked;
                                    // with size 2048 and a 1000-byte local file, the file is
                                    // downloaded again.
                                    val mustDownload = !localFile.exists() || localFile.length() == 0L || (expectedSize > 0L && localFile.length() != expectedSize)
                                    
                                    if (mustDownload) {
                                        listToDownload.add(Triple(filename, relativeUrl, expectedSize))
                                    }
                                }
                            }
                        }

                        // Only the name and URL are destructured; the expected size is not checked
                        // after download.
                        listToDownload.forEachIndexed { index, (fileName, fileUrl) ->
                            if (isFirstSync) {
                                withContext(Dispatchers.Main) {
                                    showDownloadStatus(index, listToDownload, fileName, syncStatusText)
                                }
                            }
                            val targetFile = java.io.File(cacheDir, fileName)
                            // Writing to a temp file keeps the existing cached copy intact until a
                            // full, non-empty body has arrived.
                            val tempFile = java.io.File(cacheDir, "$fileName.tmp")

                            try {
                                // The url value is passed straight to URL, so it must be absolute;
                                // otherwise the constructor throws and the catch drops only this
                                // file.
                                val dlConn = URL(fileUrl).openConnection() as HttpURLConnection
                                dlConn.instanceFollowRedirects = true
                                dlConn.connectTimeout = 10000
                                dlConn.readTimeout = 40000
                                
                                if (dlConn.responseCode == 200) {
                                    dlConn.inputStream.use { input ->
                                        tempFile.outputStream().use { output ->
                                            input.copyTo(output)
                                        }
                                    }
                                    // An empty body is discarded and any previous copy of the
                                    // target stays in place.
                                    if (tempFile.exists() && tempFile.length() > 0L) {
                                        if (targetFile.exists()) {
                                            targetFile.delete()
                                        }
                                        tempFile.renameTo(targetFile)
                                    } else {
                                        if (tempFile.exists()) tempFile.delete()
                                    }
                                }
                                dlConn.disconnect()
                            } catch (e: Exception) {
                                if (tempFile.exists()) {
                                    tempFile.delete()
                                }
                                e.printStackTrace()
                            }
                        }

                        // Gallery order follows the server list; logo entries stay cached but are
                        // left out, and a file whose refresh failed is still shown from its older
                        // copy.
                        parsedFiles.forEach { (filename, type, mtime) ->
                            if (!type.equals("logo", ignoreCase = true)) {
                                val localFile = java.io.File(cacheDir, filename)
                                if (localFile.exists() && localFile.length() > 0L) {
                                    fetchedMediaList.add(LocalDisplayMedia(localFile, type, localFile.length(), mtime))
                                }
                            }
                        }
                        
                        // Remove cached files no longer listed by the server, keeping partial downloads
                        cacheDir.listFiles()?.forEach { localCacheFile ->
                            if (!remoteFilesSet.contains(localCacheFile.name) && !localCacheFile.name.endsWith(".tmp")) {
                                localCacheFile.delete()
                            }
                        }

                        // State is replaced only after all downloads and pruning, so the UI never
                        // sees a half-built list.
                        withContext(Dispatchers.Main) {
                            applyTimerAndGallery(fetchedTimer, fetchedMediaList, timerSliderSeconds, galleryItems)
                        }
                        
                        // Set only when the server reports success; a non-200 status, success
                        // false or any exception leaves it false.
                        syncSuccess = true
                    }
                }
                apiConn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Only the first pass falls back to cached files; later failures keep the gallery
            // shown last.
            if (!syncSuccess && isFirstSync) {
                val fallbackList = loadCachedGalleryFallback(cacheDir)
                withContext(Dispatchers.Main) {
                    setGalleryFallback(fallbackList, galleryItems)
                }
            }
        }
        
        // Ready is signalled after the first pass whether the sync succeeded, failed or was
        // skipped.
        if (isFirstSync) {
            withContext(Dispatchers.Main) {
                markSessionReady(sessionReady)
            }
        }

        // isFirstSync is cleared after the wait, so the first pass's status handling stays
        // confined to that pass.
        delay(60000L)
        isFirstSync = false
    }
}

private fun showStartStatus(syncStatusText: MutableState<String>) {
    syncStatusText.value = "Sincronizzazione contenuti..."
}

/**
 * The index is zero-based, so index 0 of three files shows "Download 1 di 3".
 */
private fun showDownloadStatus(index: Int, files: List<Triple<String, String, Long>>, fileName: String, syncStatusText: MutableState<String>) {
    syncStatusText.value = "Download ${index + 1} di ${files.size}: $fileName"
}

private fun applyTimerAndGallery(timer: Int, media: List<LocalDisplayMedia>, timerSliderSeconds: MutableState<Int>, galleryItems: MutableState<List<LocalDisplayMedia>>) {
    timerSliderSeconds.value = timer
    galleryItems.value = media
}

/**
 * Takes every non-empty, non-.tmp file sorted by name and labels all of them "image" with
 * lastModified as the time, so logos and other types appear here too.
 */
private fun loadCachedGalleryFallback(cacheDir: java.io.File) = cacheDir.listFiles().orEmpty()
    .filter { it.isFile && it.length() > 0L && !it.name.endsWith(".tmp") }.sortedBy { it.name }
    .map { LocalDisplayMedia(it, "image", it.length(), it.lastModified()) }

private fun setGalleryFallback(media: List<LocalDisplayMedia>, galleryItems: MutableState<List<LocalDisplayMedia>>) {
    galleryItems.value = media
}

private fun markSessionReady(sessionReady: MutableState<Boolean>) {
    sessionReady.value = true
}
