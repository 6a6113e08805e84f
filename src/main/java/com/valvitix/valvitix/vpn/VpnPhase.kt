/*
 * Five lifecycle phases, with STOPPED as the default that VpnState starts in.
 */
package com.valvitix.valvitix.vpn

enum class VpnPhase { STOPPED, STARTING, RUNNING, STOPPING, ERROR }
