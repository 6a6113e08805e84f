/*
 * Process-wide holder of the latest VpnState; callers write through update and read the read-only
 * state, which starts stopped.
 */
package com.valvitix.valvitix.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnStatusStore {
    private val mutable = MutableStateFlow(VpnState())
    val state: StateFlow<VpnState> = mutable.asStateFlow()

    fun update(value: VpnState) {
        // StateFlow keeps only the newest value and skips one equal to the current value, so
        // posting an identical VpnState reaches no collector.
        mutable.value = value
    }
}
