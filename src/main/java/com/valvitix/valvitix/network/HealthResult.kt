/*
 * Outcomes of a proxy health probe; Available and Reachable carry milliseconds, Unreachable
 * carries a short failure description.
 */
package com.valvitix.valvitix.network

sealed interface HealthResult {
    data class Available(val latencyMs: Long) : HealthResult
    data class Reachable(val latencyMs: Long) : HealthResult
    data object AuthenticationFailed : HealthResult
    data object Timeout : HealthResult
    data class Unreachable(val reason: String) : HealthResult
}
