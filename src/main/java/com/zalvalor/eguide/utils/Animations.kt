/*
 * Loads an animation resource, assigns it to the view, then calls animate().
 */
package com.zalvalor.eguide.utils

import android.view.View
import android.view.animation.AnimationUtils
import androidx.annotation.AnimRes

fun View.playAnimation(@AnimRes animationId: Int) {
	animation = AnimationUtils.loadAnimation(context, animationId)
	animate()
}
