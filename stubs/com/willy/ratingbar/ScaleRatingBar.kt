// Stand-in for SimpleRatingBar's ScaleRatingBar (com.willy.ratingbar), which no registry here serves:
// the rating bar RateUsActivity's layout holds, drawn as a plain platform rating bar (no scale animation).
package com.willy.ratingbar

import android.content.Context
import android.util.AttributeSet

class ScaleRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseRatingBar(context, attrs)
