/*
 * An animation-end callback whose handler does nothing, so registering it adds no behaviour when
 * an animation finishes.
 */
package com.zenlavex.offline.fragment.home

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat

internal class BlankDrawableTarget : Animatable2Compat.AnimationCallback() {
  public override fun onAnimationEnd(drawable: Drawable?): Unit {}
}
