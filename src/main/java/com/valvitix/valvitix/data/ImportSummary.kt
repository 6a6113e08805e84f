/*
 * Holds the counts an import reports back: new rows, existing rows that were overwritten, and
 * rejected lines.
 */
package com.valvitix.valvitix.data

data class ImportSummary(
    val added: Int,
    val updated: Int,
    val errors: List<ImportError>,
)
