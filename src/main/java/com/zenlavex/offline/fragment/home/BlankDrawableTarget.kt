package com.zenlavex.offline.fragment.home

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.b_2

internal class BlankDrawableTarget : b_2() {
  /**
   * Does nothing, so the animation callback has no effect.
   */
  public override fun a(drawable: Drawable?): Unit {}
}
