/*
 * Holds three constant route names as compile-time strings for screen lookups.
 */
package com.valvitix.valvitix.ui

object Routes {
    const val HOME = "home"
    const val RULES = "rules"
    const val CONTACT = "contact"
}
