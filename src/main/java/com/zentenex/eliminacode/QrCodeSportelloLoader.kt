/*
 * Fetches a 500x500 QR image that encodes the department's qrUrl from the qrserver service and
 * stores the decoded bitmap in qrBitmap.
 */
package com.zentenex.eliminacode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import java.net.URL
import java.net.URLEncoder

suspend fun qrCodeSportelloLoader(
    rep: RepartoItem,
    qrBitmap: MutableState<Bitmap?>,
) {
    try {
        val qrApi = "https://api.qrserver.com/v1/create-qr-code/?size=500x500&data=${URLEncoder.encode(rep.qrUrl, "UTF-8")}"
        qrBitmap.value = URL(qrApi).openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        // On an exception the bitmap keeps its previous value.
        e.printStackTrace()
    }
}
