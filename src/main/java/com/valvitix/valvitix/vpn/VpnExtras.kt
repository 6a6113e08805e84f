/*
 * Shared string constants: two action names and eight keys for a start request's mode, node, host,
 * user, pass, port, expiry and packages.
 */
package com.valvitix.valvitix.vpn

object VpnExtras {
    const val ACTION_START: String = "com.valvitix.valvitix.action.START"
    const val ACTION_STOP: String = "com.valvitix.valvitix.action.STOP"
    const val MODE: String = "mode"
    const val NODE_ID: String = "node_id"
    const val HOST: String = "host"
    const val USER: String = "user"
    const val PASS: String = "pass"
    const val PORT: String = "port"
    const val EXPIRY: String = "expiry"
    const val PACKAGES: String = "packages"
}
