package com.valvitix.valvitix.data

/**
 * ProxyNode (DTO) - Data Transfer Object.
 * Contains username and expiry date.
 */
data class ProxyNode(
    val id: Long,
    val host: String,
    val port: Int,
    val username: String,
    val expiryDate: String,
    val groupId: Long?,
    val groupName: String?
)
