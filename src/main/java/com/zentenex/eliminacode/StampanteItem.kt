/*
 * Immutable stampante record of id, nome, modello and indirizzoIp, compared by value.
 */
package com.zentenex.eliminacode

data class StampanteItem(
    val id: Int,
    val nome: String,
    val modello: String,
    val indirizzoIp: String
)
