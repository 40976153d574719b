// Stand-in: the card view's view of itself that app.support.CardViewHelper works on; a card's
// caller hands it in. AndroidX cardview's own CardViewDelegate is package-private, so it can't be
// used from here. Only the members that the helper calls.
package widget

import android.graphics.drawable.Drawable
import android.view.View

interface CardViewDelegate {
    val cardBackground: Drawable
    val cardView: View
    fun setShadowPadding(left: Int, top: Int, right: Int, bottom: Int)
}
