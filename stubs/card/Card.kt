// Stand-in: the card drawing types that app.support.CardViewHelper uses; no served library has
// them under this package. Only the members that the helper calls.
package card

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos

/** The space a card's shadow takes around its content. */
object CardMath {
    // The part of a rounded corner that sticks out past its inscribed square.
    private val CORNER_SHARE = (1 - cos(Math.toRadians(45.0))).toFloat()
    // A shadow reaches further below a card than beside it.
    private const val VERTICAL_SHADOW = 1.5f

    fun calculateHorizontalPadding(padding: Float, radius: Float, preventCornerOverlap: Boolean): Float =
        if (preventCornerOverlap) padding + CORNER_SHARE * radius else padding

    fun calculateVerticalPadding(padding: Float, radius: Float, preventCornerOverlap: Boolean): Float =
        if (preventCornerOverlap) padding * VERTICAL_SHADOW + CORNER_SHARE * radius else padding * VERTICAL_SHADOW
}

/** A card background: a rounded rectangle, inset from its bounds by the shadow padding when asked. */
class RoundedCardDrawable(color: Int, var radius: Float) : Drawable() {
    var padding = 0f
    var insetForPadding = false
    var insetForRadius = true
    /** The rectangle that draw paints. */
    val paintedRect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    fun updateBounds(bounds: Rect?) {
        val b = bounds ?: getBounds()
        paintedRect.set(b)
        if (insetForPadding) {
            paintedRect.inset(
                CardMath.calculateHorizontalPadding(padding, radius, insetForRadius),
                CardMath.calculateVerticalPadding(padding, radius, insetForRadius)
            )
        }
    }

    override fun onBoundsChange(bounds: Rect) = updateBounds(bounds)
    override fun draw(canvas: Canvas) = canvas.drawRoundRect(paintedRect, radius, radius, paint)
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
