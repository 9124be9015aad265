/*
 * Draws a square bitmap, sized as an adaptive icon, filled with the given colour. The text is
 * centred on it in white or black, whichever contrasts with the background.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.annotation.ColorInt
import com.zalvalor.eguide.R

fun generateSimpleLauncherIcon(context: Context, text: String, @ColorInt backgroundColor: Int): Bitmap =
	Bitmap.createBitmap(
		context.resources.getDimensionPixelSize(R.dimen.adaptive_icon_size),
		context.resources.getDimensionPixelSize(R.dimen.adaptive_icon_size), Bitmap.Config.ARGB_8888
	).also { bitmap ->
		val canvas = Canvas(bitmap)

		canvas.drawColor(backgroundColor)

		val paint = Paint().apply {
			color = if (backgroundColor.isDarkColor) Color.WHITE else Color.BLACK
			textAlign = Paint.Align.CENTER
			textSize = context.resources.getDimension(R.dimen.adaptive_icon_font_size)
			isAntiAlias = true // set antialiasing on the paint.
		}
		// Ascent is negative, so shifting by minus half of descent plus ascent centres the glyphs.
		// With ascent -30 and descent 10 the baseline lands 10 px below the middle.
		val yPos =
			(canvas.height / 2.0f - (paint.descent() + paint.ascent()) / 2.0f) // Center the text vertically.
		canvas.drawText(text, canvas.width / 2.0f, yPos, paint)
	}
