// Stand-in for BubbleNavigation's listener (com.gauravk.bubblenavigation, not served): called with
// the tapped item and its position.
package com.gauravk.bubblenavigation.listener

import android.view.View

fun interface BubbleNavigationChangeListener {
    fun onNavigationChanged(view: View, position: Int)
}
