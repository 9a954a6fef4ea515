// Stand-in for BubbleNavigation (com.gauravk.bubblenavigation, not served): a bottom bar whose
// BubbleToggleView children are its items. Tapping an item makes it the active one and tells the
// listener (view, position); setCurrentActiveItem only changes which item shows as active.
package com.gauravk.bubblenavigation

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.gauravk.bubblenavigation.listener.BubbleNavigationChangeListener

/** One item of the bar: its text (and drawable) as the layout gives them; dimmed while inactive. */
class BubbleToggleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun setActive(active: Boolean) {
        isActivated = active
        alpha = if (active) 1f else 0.5f
    }
}

class BubbleNavigationLinearView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var listener: BubbleNavigationChangeListener? = null
    private var activePosition = 0

    private val items: List<BubbleToggleView>
        get() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<BubbleToggleView>()

    val currentActiveItemPosition: Int
        @JvmName("currentActiveItemPositionValue") get() = activePosition

    fun getCurrentActiveItemPosition(): Int = activePosition

    override fun onFinishInflate() {
        super.onFinishInflate()
        items.forEachIndexed { position, item ->
            item.setOnClickListener {
                setCurrentActiveItem(position)
                listener?.onNavigationChanged(item, position)
            }
        }
        setCurrentActiveItem(activePosition)
    }

    fun setNavigationChangeListener(listener: BubbleNavigationChangeListener) {
        this.listener = listener
    }

    fun setCurrentActiveItem(position: Int) {
        activePosition = position
        items.forEachIndexed { index, item -> item.setActive(index == position) }
    }
}
