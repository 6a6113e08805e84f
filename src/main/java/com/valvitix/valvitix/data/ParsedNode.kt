/*
 * One validated import line, holding plaintext credentials and the expiry as text.
 */
package com.valvitix.valvitix.data

data class ParsedNode(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val expiryDate: String,
)
