package app.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts spacePx between the items of a list: between rows for VERTICAL, between columns otherwise.
 */
class LinearSpacingDecoration(private val spacePx: Int, private val orientation: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) return
        if (orientation == VERTICAL) outRect.top = spacePx else outRect.left = spacePx
    }

    companion object {
        const val VERTICAL = RecyclerView.VERTICAL
    }
}
