/*
 * Chooses whether the selected packages are the only ones included or the ones bypassed.
 */
package com.valvitix.valvitix.data

enum class PerAppMode { ONLY_SELECTED, BYPASS_SELECTED }
