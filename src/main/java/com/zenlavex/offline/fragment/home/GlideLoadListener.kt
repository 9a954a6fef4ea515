/*
 * A Glide listener for GIF loads that limits a ready GifDrawable to one playthrough and attaches a
 * no-op end callback. Both methods return false, so Glide still hands the result or the failure on
 * to the target.
 */
package com.zenlavex.offline.fragment.home

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class GlideLoadListener : RequestListener<GifDrawable> {
  public override fun onResourceReady(
    resource: GifDrawable,
    model: Any,
    target: Target<GifDrawable>?,
    dataSource: DataSource,
    isFirstResource: Boolean,
  ): Boolean {
    // Plays the animation once instead of looping.
    resource.setLoopCount(1)
    // The callback's end handler is empty, so nothing happens when the single playthrough
    // finishes.
    resource.registerAnimationCallback(BlankDrawableTarget())
    // Returning false tells Glide the event was not consumed, so the target still receives and
    // shows the drawable.
    return false
  }

  /**
   * Returning false lets Glide go on to report the failure to the target as usual.
   */
  public override fun onLoadFailed(
    e: GlideException?,
    model: Any?,
    target: Target<GifDrawable>,
    isFirstResource: Boolean,
  ): Boolean = false
}
