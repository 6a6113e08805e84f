/*
 * Holds the result of parsing import text: the accepted nodes and one error per rejected line.
 */
package com.valvitix.valvitix.data

data class ImportParseResult(
    val valid: List<ParsedNode>,
    val errors: List<ImportError>,
)
