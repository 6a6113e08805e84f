/*
 * Pairs a per-app mode with the set of package names it applies to.
 */
package com.valvitix.valvitix.data

data class PerAppSettings(
    val mode: PerAppMode,
    val packages: Set<String>,
)
