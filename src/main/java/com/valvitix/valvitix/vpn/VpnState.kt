/*
 * Immutable status snapshot, compared by value; its defaults describe a stopped state with no
 * node, label or error.
 */
package com.valvitix.valvitix.vpn

data class VpnState(
    val phase: VpnPhase = VpnPhase.STOPPED,
    val nodeId: Long? = null,
    val label: String? = null,
    val error: String? = null
)
