package com.valvitix.valvitix.data

/**
 * A rejected import line, numbered from 1.
 */
data class ImportError(
    val line: Int,
    val reason: String,
)
