package com.zenlavex.offline.fragment.home

import animated.AnimatedImage
import com.bumptech.glide.load.a_2
import errors.LoadError
import listeners.LoadListener
import targets.LoadTarget

internal class GlideLoadListener : LoadListener<AnimatedImage> {
  public override fun onLoadReady(
    resource: AnimatedImage?,
    model: Any?,
    target: LoadTarget<AnimatedImage>?,
    dataSource: a_2?,
    isFirstResource: Boolean,
  ): Boolean {
    // Plays the animation once instead of looping; the !! throws if the loader reports ready with
    // a null resource.
    resource!!.setLoopCount(1)
    resource.registerAnimationCallback(BlankDrawableTarget())
    // Returning false lets the normal target still receive and show the resource.
    return false
  }

  public override fun onLoadFailed(
    e: LoadError?,
    model: Any,
    target: LoadTarget<AnimatedImage>,
    isFirstResource: Boolean,
  ): Boolean = false
}
