/*
 * Helpers for packed ARGB colour ints. They parse and format hex strings, measure brightness to
 * choose dark or light, shift brightness through HSV, and replace the alpha byte.
 */
package com.zalvalor.eguide.utils

import android.graphics.Color
import kotlin.math.max
import kotlin.math.min

const val MASK_COLOR = 0x00FFFFFF

const val MASK_ALPHA = 0xFF000000.toInt()

const val RED_LUMINANCE = 0.299f

const val GREEN_LUMINANCE = 0.587f

const val BLUE_LUMINANCE = 0.114f

fun String.parseColor(): Int? = try {
	Color.parseColor(this)
} catch (e: RuntimeException) {
	// Unknown color string format
	null
}

fun Int.toColorString(transparency: Boolean = true): String {
	// Without transparency the alpha byte is masked off, so padding restores leading zeros:
	// 0xFF00FF00 becomes "ff00" and then "#00ff00".
	val raw = Integer.toHexString(if (transparency) this else (this and MASK_COLOR))
	return "#" + raw.padStart(if (transparency) 8 else 6, '0')
}

fun Int.toColorRGB(): Triple<Int, Int, Int> {
	return Triple(Color.red(this), Color.green(this), Color.blue(this))
}

fun Int.getColorLuminance(): Float {
	// The weights sum to 1, so white gives 255/255 = 1.0 and black gives 0. Alpha is ignored.
	return (Color.red(this).toFloat() * RED_LUMINANCE + Color.green(this).toFloat() * GREEN_LUMINANCE + Color.blue(this).toFloat() * BLUE_LUMINANCE) / 0xFF
}

/**
 * The threshold is 0.5: pure red scores 0.299, so it counts as dark.
 */
val Int.isDarkColor: Boolean get() = getColorLuminance() < 0.5
val Int.isLightColor: Boolean get() = !isDarkColor

fun Int.changeColorLuminance(delta: Float): Int {
	val hsvColor = FloatArray(3)
	Color.RGBToHSV(Color.red(this), Color.green(this), Color.blue(this), hsvColor)
	// The value channel is clamped to 0..1. The result is fully opaque, because the original alpha
	// is not passed back.
	hsvColor[2] = max(min(hsvColor[2] + delta, 1.0f), 0.0f)
	return Color.HSVToColor(hsvColor)
}

fun Int.setColorOpacity(opacity: Int): Int {
	// Opacity is expected in 0..255; for example, 0x80 makes the colour half transparent.
	return (opacity shl 24) or (this and MASK_COLOR)
}
