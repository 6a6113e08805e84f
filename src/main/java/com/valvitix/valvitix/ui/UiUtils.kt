/*
 * Offers two small UI helpers: one turns an Android Drawable into a Compose ImageBitmap, and one
 * masks a username.
 */
package com.valvitix.valvitix.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

fun Drawable.toImageBitmap(size: Int = 96): ImageBitmap {
    // Bitmap-backed drawables reuse their existing bitmap rather than being redrawn.
    if (this is BitmapDrawable && bitmap != null) return bitmap!!.asImageBitmap()
    // Drawables without an intrinsic size are rendered at the fallback size
    val width = if (intrinsicWidth > 0) intrinsicWidth else size
    val height = if (intrinsicHeight > 0) intrinsicHeight else size
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Setting bounds to the full canvas makes draw fill the whole bitmap.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap.asImageBitmap()
}

fun maskUsername(value: String): String {
    return when {
        value.isEmpty() -> ""
        value.length == 1 -> "*"
        value.length == 2 -> value.first().toString() + "*"
        else -> value.take(2) + "***" + value.takeLast(1)
    }
}
