// Stand-in: the window-insets types that app.support.CardViewHelper uses. Only its members.
package insets

import android.view.View
import androidx.core.view.WindowInsetsCompat

/** The padding a view keeps, in relative (start/end) terms. */
class PaddingInfo(var start: Int, var top: Int, var end: Int, var bottom: Int)

interface WindowInsetsListener {
    fun applyWindowInsets(view: View, insets: WindowInsetsCompat, initialPadding: PaddingInfo): WindowInsetsCompat
}
