/*
 * Immutable value record for a sub-reparto: ids, names, sigla, current and last requested numbers,
 * and QR URL.
 */
package com.zentenex.eliminacode

data class RepartoItem(
    val sottoRepartoId: Int,
    val sottoRepartoNome: String,
    val repartoNome: String,
    val sigla: String,
    val numeroAttuale: Int,
    val ultimoRichiesto: Int,
    val qrUrl: String
)
