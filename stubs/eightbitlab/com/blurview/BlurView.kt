// Stand-in for BlurView (eightbitlab.com.blurview 1.6, not served): before each frame the view
// draws what lies behind it in the root view into a small bitmap, blurs it with the chosen
// algorithm and shows it as its background. RenderScriptBlur is a plain box blur (no RenderScript).
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

interface BlurAlgorithm {
    fun blur(bitmap: Bitmap, blurRadius: Float): Bitmap
}

class BlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    internal var rootView: ViewGroup? = null
    internal var frameClearDrawable: Drawable? = null
    internal var algorithm: BlurAlgorithm = RenderScriptBlur(context)
    internal var blurRadius = 16f
    private var blurEnabled = true
    private var capturing = false
    private var blurred: Bitmap? = null
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener { updateBlur(); true }

    init {
        setWillNotDraw(false)
    }

    fun setupWith(rootView: ViewGroup): BlurViewFacade {
        this.rootView?.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
        this.rootView = rootView
        rootView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        return BlurViewFacade(this)
    }

    fun setBlurEnabled(enabled: Boolean) {
        blurEnabled = enabled
        if (!enabled) blurred = null
        invalidate()
    }

    private fun updateBlur() {
        val root = rootView ?: return
        if (!blurEnabled || !isShown || width == 0 || height == 0) return
        val bitmap = Bitmap.createBitmap(
            (width / SCALE).coerceAtLeast(1), (height / SCALE).coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        val own = IntArray(2).also { getLocationInWindow(it) }
        val rootPos = IntArray(2).also { root.getLocationInWindow(it) }
        canvas.scale(1f / SCALE, 1f / SCALE)
        canvas.translate((rootPos[0] - own[0]).toFloat(), (rootPos[1] - own[1]).toFloat())
        frameClearDrawable?.let { it.setBounds(0, 0, root.width, root.height); it.draw(canvas) }
        capturing = true
        try {
            root.draw(canvas)
        } finally {
            capturing = false
        }
        blurred = algorithm.blur(bitmap, blurRadius)
    }

    override fun draw(canvas: Canvas) {
        // Inside the root's snapshot this view draws nothing, so it does not blur itself.
        if (capturing) return
        blurred?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
        super.draw(canvas)
    }

    override fun onDetachedFromWindow() {
        rootView?.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val SCALE = 8
    }
}

/** The settings chain returned by BlurView.setupWith. */
class BlurViewFacade(private val view: BlurView) {
    fun setFrameClearDrawable(drawable: Drawable?): BlurViewFacade = apply { view.frameClearDrawable = drawable }

    fun setBlurAlgorithm(algorithm: BlurAlgorithm): BlurViewFacade = apply { view.algorithm = algorithm }

    fun setBlurRadius(radius: Float): BlurViewFacade = apply { view.blurRadius = radius }

    /** The blur is taken again before every frame anyway. */
    fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade = this

    /** A drawing hint of the library; nothing to do here. */
    fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade = this
}

/** A box blur (horizontal then vertical pass) of the bitmap, in place. */
class RenderScriptBlur(context: Context) : BlurAlgorithm {
    override fun blur(bitmap: Bitmap, blurRadius: Float): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val r = blurRadius.toInt().coerceAtLeast(1)
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        boxPass(pixels, w, h, r, 1, w)
        boxPass(pixels, h, w, r, w, 1)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    // Averages each run of `length` pixels (step apart) over a window of 2r+1; `lines` runs,
    // each starting lineStep after the previous one.
    private fun boxPass(p: IntArray, length: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
        val line = IntArray(length)
        for (l in 0 until lines) {
            val start = l * lineStep
            for (i in 0 until length) line[i] = p[start + i * step]
            for (i in 0 until length) {
                var a = 0; var red = 0; var g = 0; var b = 0; var n = 0
                for (k in maxOf(0, i - r)..minOf(length - 1, i + r)) {
                    val c = line[k]
                    a += c ushr 24; red += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff; n++
                }
                p[start + i * step] = ((a / n) shl 24) or ((red / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
