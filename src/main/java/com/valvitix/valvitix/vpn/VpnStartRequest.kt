/*
 * Pairs a connection node with its per-app settings as a single start request.
 */
package com.valvitix.valvitix.vpn

import com.valvitix.valvitix.data.ConnectionNode
import com.valvitix.valvitix.data.PerAppSettings

data class VpnStartRequest(
    val node: ConnectionNode,
    val perApp: PerAppSettings
)
