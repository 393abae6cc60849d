/*
 * Immutable session record tied to one sub-reparto, carrying its counters; unless passed, stato
 * defaults to "attiva" and isManuale to false.
 */
package com.zentenex.eliminacode

data class SportelloSession(
    val piva: String,
    val ragioneSociale: String,
    val sportelloId: Int,
    val sportelloNome: String,
    val sottoRepartoId: Int,
    val sottoRepartoNome: String,
    val repartoNome: String,
    val sigla: String,
    val numeroAttuale: Int,
    val ultimoRichiesto: Int,
    val stato: String = "attiva",
    val isManuale: Boolean = false
)
