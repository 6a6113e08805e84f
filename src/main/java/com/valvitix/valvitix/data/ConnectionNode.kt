package com.valvitix.valvitix.data

/**
 * A node with its decrypted credentials, for a health check or a VPN start.
 */
data class ConnectionNode(
    val id: Long,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val expiryDate: String,
)
