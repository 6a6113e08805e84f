/*
 * Holds one app's display label, package name and icon drawable.
 */
package com.valvitix.valvitix

import android.graphics.drawable.Drawable

data class InstalledApp(
    val label: String,
    val packageName: String,
    val icon: Drawable,
)
