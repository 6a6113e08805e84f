package com.valvitix.valvitix.data

/**
 * Fields as typed in the edit form; a blank password keeps the stored one.
 */
data class EditNodeInput(
    val id: Long,
    val host: String,
    val port: String,
    val username: String,
    val password: String,
    val expiryDate: String,
)
