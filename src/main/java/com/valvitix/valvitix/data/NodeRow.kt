/*
 * A stored node record holding encrypted credentials, a username fingerprint, timestamps, and an
 * optional group id and name.
 */
package com.valvitix.valvitix.data

data class NodeRow(
    val id: Long,
    val host: String,
    val port: Int,
    val usernameEncrypted: String,
    val passwordEncrypted: String,
    val usernameFingerprint: String,
    val expiryDate: String,
    val groupId: Long?,
    val createdAt: Long,
    val updatedAt: Long,
    val groupName: String?,
)
