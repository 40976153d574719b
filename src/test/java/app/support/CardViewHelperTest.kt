/*
 * Robolectric tests for CardViewHelper, one class checked on several separate jobs: bookmark
 * entries, emoji-aware deletion, window insets, card radius with shadow padding, callbacks that do
 * nothing, and completing a location task. Each test builds its own collaborators and checks only
 * what the helper returns or changes.
 */
package app.support

import android.location.Location
import android.os.Bundle
import android.text.Selection
import android.text.SpannableStringBuilder
import android.view.View
import android.view.inputmethod.BaseInputConnection
import androidx.cardview.widget.CardView
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import card.RoundedCardDrawable
import emoji.EmojiSpan
import emoji.widget.EmojiInputConnection
import insets.PaddingInfo
import location.LocationFeatures.LAST_LOCATION_RECEIVER
import location.LocationFeatures.LAST_LOCATION_REQUEST
import location.internal.LocationClient
import location.internal.LocationServiceProxy
import location.internal.LocationServiceStandIn
import navigation.NavDestination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tasks.TaskCompletionSource
import widget.CardViewDelegate

@RunWith(RobolectricTestRunner::class)
class CardViewHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun bookmarkEntriesForSameDestinationGetDistinctIds() {
        val destination = NavDestination("map")
        val args = Bundle()
        // Two entries made from the same inputs must get different ids while keeping the given
        // destination and lifecycle state.
        val (a, b) = List(2) { CardViewHelper.createBookmarkEntry(null, destination, args, Lifecycle.State.STARTED, null) }
        assertNotEquals(a.id, b.id)
        assertSame(destination, b.destination)
        assertEquals(Lifecycle.State.STARTED, b.hostLifecycleState)
    }

    @Test
    fun deleteSurroundingTextDeletesEmojiSpansWhole() {
        var batches = 0
        // Counts beginBatchEdit calls, so the test can see that only successful deletions open a
        // batch edit.
        val connection = EmojiInputConnection(object : BaseInputConnection(View(context), false) {
            override fun beginBatchEdit() = true.also { batches++ }
        })
        // "a", the surrogate pair of U+1F600 at 1..3 under an EmojiSpan, "b".
        fun delete(cursor: Int, before: Int, inCodePoints: Boolean, selectionEnd: Int = cursor): Pair<Boolean, String> {
            // A fresh text for each call, so no deletion carries over into the next.
            val text = SpannableStringBuilder("a\uD83D\uDE00b").apply { setSpan(EmojiSpan(), 1, 3, 0) }
            Selection.setSelection(text, cursor, selectionEnd)
            return CardViewHelper.handleDeleteSurroundingText(connection, text, before, 0, inCodePoints) to text.toString()
        }
        // One code point back from 3 removes the whole surrogate pair, leaving "ab".
        assertEquals(true to "ab", delete(3, 1, true))
        // One char back from 3 touches the span's low half; the range widens to the whole span.
        assertEquals(true to "ab", delete(3, 1, false))
        // One batch for each of the two successful deletions.
        assertEquals(2, batches)
        // Cursor between the surrogates: a broken pair.
        assertEquals(false to "a\uD83D\uDE00b", delete(2, 1, true))
        // A selection from 0 to 4 instead of a plain cursor must delete nothing.
        assertEquals(false to "a\uD83D\uDE00b", delete(0, 1, false, 4))
        // 3..4 only borders the span.
        assertEquals(false to "a\uD83D\uDE00b", delete(4, 1, false))
        // The failed calls opened no batch edit.
        assertEquals(2, batches)
    }

    @Test
    fun applyWindowInsetsAddsInsetsToRelativePadding() {
        // The insets are 1, 2, 3 and 4 for left, top, right and bottom.
        val insets = WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build()
        for (rtl in listOf(false, true)) {
            val view = View(context).apply { layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR }
            val padding = PaddingInfo(10, 10, 20, 20)
            // The same insets object is returned.
            assertSame(insets, CardViewHelper().applyWindowInsets(view, insets, padding))
            // In LTR, start is 10 + 1 = 11 and end is 20 + 3 = 23. In RTL, start takes the right
            // inset, 10 + 3 = 13, and end takes the left one, 20 + 1 = 21. Top stays 10, and
            // bottom is 20 + 4 = 24.
            val expected = if (rtl) listOf(13, 10, 21, 24) else listOf(11, 10, 23, 24)
            assertEquals(expected, listOf(padding.start, padding.top, padding.end, padding.bottom))
            assertEquals(expected, listOf(view.paddingStart, view.paddingTop, view.paddingEnd, view.paddingBottom))
        }
    }

    @Test
    fun setRadiusResetsDrawableOnlyOnChangeAndPadsForShadow() {
        val card = CardView(context)
        val drawable = RoundedCardDrawable(0, 4f).apply { setBounds(0, 0, 100, 100) }
        var shadow = listOf<Int>()
        val view = object : CardViewDelegate {
            override val cardBackground = drawable
            override val cardView = card
            override fun setShadowPadding(left: Int, top: Int, right: Int, bottom: Int) { shadow = listOf(left, top, right, bottom) }
        }
        val helper = CardViewHelper()
        card.useCompatPadding = true
        helper.setRadius(view, 2f)
        // 2 + 0.29 * 4 and 2 * 1.5 + 0.29 * 4, rounded up.
        assertEquals(listOf(4, 5, 4, 5), shadow)
        assertEquals(3.17f, drawable.paintedRect.left, 0.01f)
        assertEquals(4.17f, drawable.paintedRect.top, 0.01f)
        // Cleared, so a second call with the same radius can show that the drawable's rect is left
        // alone while the shadow padding is still applied.
        drawable.paintedRect.setEmpty()
        shadow = listOf()
        helper.setRadius(view, 2f)
        assertTrue(drawable.paintedRect.isEmpty)
        assertEquals(listOf(4, 5, 4, 5), shadow)
        card.useCompatPadding = false
        // Without compat padding the padding is zero, and the painted rect spans the full 100 px
        // width.
        helper.setRadius(view, 2f)
        assertEquals(listOf(0, 0, 0, 0), shadow)
        assertEquals(100f, drawable.paintedRect.width())
    }

    @Test
    fun callbacksDoNothing() {
        val helper = CardViewHelper()
        // Each callback must accept nulls and return false or null.
        helper.onActivityCreated(null, true)
        assertFalse(helper.onOpenSubMenu(null))
        assertNull(helper.then(null))
    }

    @Test
    fun acceptCompletesTaskWithServiceLocationOnEachBranch() {
        val here = Location("gps").apply { latitude = 52.52; longitude = 13.4 }
        // Four cases: the receiver feature, the request feature, no feature, and no feature with
        // no last location. Each must complete the task with the service's location, or with null.
        val cases = listOf(setOf(LAST_LOCATION_RECEIVER) to here, setOf(LAST_LOCATION_REQUEST) to here, emptySet<String>() to here, emptySet<String>() to null)
        for ((features, location) in cases) {
            val service = LocationServiceStandIn().apply { lastLocation = location }
            val source = TaskCompletionSource()
            CardViewHelper().accept(LocationClient(LocationServiceProxy(service), features), source)
            assertTrue("$features", source.task.isComplete)
            // Cast to a nullable Location, since the last case completes with null.
            val result = source.task.result as Location?
            assertEquals("$features", location?.latitude, result?.latitude)
            assertEquals("$features", location?.longitude, result?.longitude)
        }
    }
}
