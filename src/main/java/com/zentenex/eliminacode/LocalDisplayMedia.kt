/*
 * Immutable record pairing a local file with its type, size and mtime.
 */
package com.zentenex.eliminacode

import java.io.File

data class LocalDisplayMedia(
    val file: File,
    val type: String,
    val size: Long,
    val mtime: Long
)
