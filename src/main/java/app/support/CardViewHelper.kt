/*
 * Bundles several unrelated callback implementations in one class. It builds navigation back-stack
 * entries with random ids, deletes text around a cursor without splitting emoji spans, and fetches
 * the last known location through one of three service transactions chosen by the client's
 * features. It also applies system window insets as relative padding and keeps a rounded card
 * background and its shadow padding in step. The card methods chain: setRadius writes the
 * drawable's padding and inset flags and then always calls updatePadding, which reads those values
 * back to size the shadow padding.
 */
package app.support

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Parcel
import android.text.Editable
import android.text.Selection
import android.view.View
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import card.CardMath
import card.RoundedCardDrawable
import com.google.android.gms.common.api.internal.RemoteCall
import emoji.EmojiSpan
import emoji.widget.EmojiInputConnection
import insets.PaddingInfo
import insets.WindowInsetsListener
import location.LastLocationRequest
import location.LocationFeatures
import location.internal.BaseProxy
import location.internal.LocationCallbackBinder
import location.internal.LocationClient
import location.internal.LocationReceiver
import location.internal.LocationServiceProxy
import location.internal.ParcelHelper
import menu.MenuBuilder
import menu.MenuPresenterCallback
import navigation.NavBackStackEntry
import navigation.NavDestination
import navigation.NavViewModelStoreOwner
import storage.StorageManager
import tasks.Continuation
import tasks.Task
import tasks.TaskCompletionSource
import widget.CardViewDelegate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class CardViewHelper : MenuPresenterCallback, Continuation, RemoteCall<Any?, Any?>, WindowInsetsListener {

    constructor(storageManager: StorageManager) {
        ConcurrentHashMap<Any, Any>(3, 1.0f, 2)
    }

    constructor()

    companion object {
        // Both shared instances are built with the no-argument constructor when the companion is
        // initialised, so neither holds any state.
        @JvmField
        val instance: CardViewHelper = CardViewHelper()

        @JvmField
        val sharedInstance: CardViewHelper = CardViewHelper()

        @JvmStatic
        fun createBookmarkEntry(context: Context?, destination: NavDestination, arguments: Bundle?, hostLifecycleState: Lifecycle.State, viewModelStoreOwner: NavViewModelStoreOwner?): NavBackStackEntry {
            // Every call gets a fresh random UUID string as the entry id, so two entries for the
            // same destination and arguments still differ by id; the final argument is passed as
            // null.
            val id = UUID.randomUUID().toString()
            return NavBackStackEntry(context, destination, arguments, hostLifecycleState, viewModelStoreOwner, id, null)
        }

        /**
         * Deletes the text around a collapsed selection, widening the range so that no emoji span is cut.
         * When [inCodePoints] is set, the lengths count code points and a broken surrogate pair aborts the deletion.
         */
        @JvmStatic
        fun handleDeleteSurroundingText(inputConnection: EmojiInputConnection, editable: Editable?, beforeLength: Int, afterLength: Int, inCodePoints: Boolean): Boolean {
            var deleted = false
            if (editable != null && beforeLength >= 0 && afterLength >= 0) {
                var start = Selection.getSelectionStart(editable)
                var end = Selection.getSelectionEnd(editable)
                // Only a collapsed cursor is handled; a real selection, or no selection (-1),
                // leaves the text untouched and returns false.
                if (start != -1 && end != -1 && start == end) {
                    var rangeEnd: Int
                    if (inCodePoints) {
                        // Walk backwards over the requested number of code points.
                        var remainingBefore = max(beforeLength, 0)
                        val textLength = editable.length
                        // A cursor outside the text marks the backward walk invalid with -1.
                        if (start < 0 || textLength < start || remainingBefore < 0) {
                            start = -1
                        } else {
                            // waitingForHigh is set after stepping over a low surrogate, so the
                            // previous char must be its high half for the pair to count as one
                            // code point; e.g. "a" plus a pair with the cursor at 3 and
                            // beforeLength 1 visits index 2 (low) then 1 (high) and stops with
                            // start 1.
                            var waitingForHigh = false
                            while (true) {
                                if (remainingBefore == 0) {
                                    break
                                }
                                start--
                                if (start < 0) {
                                    // Running off the front with code points still owed clamps
                                    // start to 0, unless a low surrogate is still waiting for its
                                    // high half, which invalidates the walk.
                                    start = if (waitingForHigh) -1 else 0
                                    break
                                }
                                val ch = editable[start]
                                if (waitingForHigh) {
                                    if (!Character.isHighSurrogate(ch)) {
                                        start = -1
                                        break
                                    }
                                    remainingBefore--
                                    waitingForHigh = false
                                } else if (!Character.isSurrogate(ch)) {
                                    remainingBefore--
                                } else if (Character.isHighSurrogate(ch)) {
                                    // A high surrogate met first when walking backwards has no low
                                    // half after it inside the range, so the text is treated as
                                    // malformed.
                                    start = -1
                                    break
                                } else {
                                    waitingForHigh = true
                                }
                            }
                        }

                        // Walk forwards over the requested number of code points.
                        var remainingAfter = max(afterLength, 0)
                        // rangeEnd first holds the text length as the walk's bound, and ends as
                        // the range end or -1.
                        rangeEnd = editable.length
                        if (end < 0 || rangeEnd < end || remainingAfter < 0) {
                            rangeEnd = -1
                        } else {
                            var waitingForLow = false
                            while (true) {
                                if (remainingAfter == 0) {
                                    rangeEnd = end
                                    break
                                }
                                // Reaching the text end with code points still owed keeps rangeEnd
                                // at the text length, clamping the range, unless a high surrogate
                                // is waiting for its low half.
                                if (end >= rangeEnd) {
                                    if (waitingForLow) {
                                        rangeEnd = -1
                                    }
                                    break
                                }
                                val ch = editable[end]
                                if (waitingForLow) {
                                    if (!Character.isLowSurrogate(ch)) {
                                        rangeEnd = -1
                                        break
                                    }
                                    remainingAfter--
                                    end++
                                    waitingForLow = false
                                } else if (!Character.isSurrogate(ch)) {
                                    remainingAfter--
                                    end++
                                } else if (Character.isLowSurrogate(ch)) {
                                    rangeEnd = -1
                                    break
                                } else {
                                    // A high surrogate is stepped over at once but only counted
                                    // when the following char proves to be its low half.
                                    end++
                                    waitingForLow = true
                                }
                            }
                        }
                        // A broken surrogate pair on either side ends the call with false and no
                        // edit.
                        if (start == -1 || rangeEnd == -1) {
                            return deleted
                        }
                    } else {
                        // In char units the range is just clamped to the text; e.g. cursor 3,
                        // beforeLength 5, afterLength 2 in a 4-char text gives 0 to 4.
                        start = max(start - beforeLength, 0)
                        rangeEnd = min(end + afterLength, editable.length)
                    }
                    // The range is widened to cover each whole overlapping span, so no emoji is
                    // partly removed; e.g. a range of 2 to 4 with a span at 1 to 3 becomes 1 to 4.
                    val spans = editable.getSpans(start, rangeEnd, EmojiSpan::class.java)
                    // Text is only deleted when at least one EmojiSpan touches the range; with
                    // none, the method changes nothing and returns false.
                    if (spans != null && spans.isNotEmpty()) {
                        for (span in spans) {
                            val spanStart = editable.getSpanStart(span)
                            val spanEnd = editable.getSpanEnd(span)
                            start = min(spanStart, start)
                            rangeEnd = max(spanEnd, rangeEnd)
                        }
                        // The widened bounds are clamped back into the text before deleting.
                        val deleteStart = max(start, 0)
                        val deleteEnd = min(rangeEnd, editable.length)
                        inputConnection.beginBatchEdit()
                        editable.delete(deleteStart, deleteEnd)
                        inputConnection.endBatchEdit()
                        deleted = true
                    }
                }
            }
            return deleted
        }
    }

    /**
     * Does nothing when menus close.
     */
    override fun onActivityCreated(menu: MenuBuilder?, allMenusAreClosing: Boolean) {}

    /**
     * Completes the task source through one of three paths, checked in order: a receiver-based
     * transaction, a callback-based transaction, or a synchronous call.
     */
    override fun accept(client: Any?, source: Any?) {
        val completionSource = source as TaskCompletionSource
        val locationClient = client as LocationClient
        val request = LastLocationRequest(Long.MAX_VALUE, 0, false, null)
        // Here the request and a LocationReceiver wrapping the callback are sent as transaction
        // 90; the task is completed later through the callback binder, not by this method.
        if (locationClient.hasFeature(LocationFeatures.LAST_LOCATION_RECEIVER)) {
            val service = locationClient.service
            val callback = LocationCallbackBinder(completionSource)
            val receiver = LocationReceiver(4, null, callback, null, null)
            val proxy: BaseProxy = service as LocationServiceProxy
            val parcel = proxy.obtainData()
            // Each parcelable is preceded by a non-null marker.
            parcel.writeInt(1)
            request.writeToParcel(parcel, 0)
            parcel.writeInt(1)
            receiver.writeToParcel(parcel, 0)
            proxy.sendTransaction(90, parcel)
        } else if (locationClient.hasFeature(LocationFeatures.LAST_LOCATION_REQUEST)) {
            val service = locationClient.service
            val callback = LocationCallbackBinder(completionSource)
            val proxy: BaseProxy = service as LocationServiceProxy
            val parcel = proxy.obtainData()
            parcel.writeInt(1)
            request.writeToParcel(parcel, 0)
            parcel.writeStrongBinder(callback)
            proxy.sendTransaction(82, parcel)
        } else {
            // Older services: ask synchronously for the last known location.
            val service: BaseProxy = locationClient.service as LocationServiceProxy
            val data = service.obtainData()
            val reply = Parcel.obtain()
            try {
                // transact with flag 0 waits for the reply, and readException rethrows any error
                // the service wrote into it.
                service.remote.transact(7, data, reply, 0)
                reply.readException()
            } catch (e: RuntimeException) {
                // The reply is recycled before rethrowing because the code that would recycle it
                // after reading is skipped; data is recycled in every case by the finally block.
                reply.recycle()
                throw e
            } finally {
                data.recycle()
            }
            // A reply that carries no location yields null, and that null is still set as the task
            // result.
            val location = ParcelHelper.readTypedObject(reply, Location.CREATOR) as Location?
            reply.recycle()
            completionSource.setResult(location)
        }
    }

    /**
     * Adds the system window insets onto initialPadding in place, so calling again with the same
     * PaddingInfo adds them a second time; e.g. a bottom padding of 8 with a 24 inset becomes 32.
     * Top padding is left unchanged.
     */
    override fun applyWindowInsets(view: View, insets: WindowInsetsCompat, initialPadding: PaddingInfo): WindowInsetsCompat {
        val bottom = insets.systemWindowInsetBottom
        initialPadding.bottom = bottom + initialPadding.bottom
        // In right-to-left layout, start is the right edge. The left and right
        // insets are swapped onto end and start to match.
        val isRtl = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL
        val left = insets.systemWindowInsetLeft
        val right = insets.systemWindowInsetRight
        initialPadding.start += if (isRtl) right else left
        initialPadding.end += if (isRtl) left else right
        view.setPaddingRelative(initialPadding.start, initialPadding.top, initialPadding.end, initialPadding.bottom)
        return insets
    }

    /**
     * The float parameter is stored as the drawable's padding; bounds are recomputed and a redraw
     * requested only when that padding or either inset flag differs, while shadow padding is
     * recomputed on every call.
     */
    fun setRadius(cardViewDelegate: CardViewDelegate, padding: Float) {
        val roundedCardDrawable = cardViewDelegate.cardBackground as RoundedCardDrawable
        val cardView = cardViewDelegate.cardView as CardView
        val useCompatPadding = cardView.useCompatPadding
        val preventCornerOverlap = cardView.preventCornerOverlap
        if (padding != roundedCardDrawable.padding || roundedCardDrawable.insetForPadding != useCompatPadding || roundedCardDrawable.insetForRadius != preventCornerOverlap) {
            roundedCardDrawable.padding = padding
            roundedCardDrawable.insetForPadding = useCompatPadding
            roundedCardDrawable.insetForRadius = preventCornerOverlap
            // Bounds are updated before invalidateSelf so the redraw uses the new padding and
            // flags.
            roundedCardDrawable.updateBounds(null)
            roundedCardDrawable.invalidateSelf()
        }
        updatePadding(cardViewDelegate)
    }

    fun updatePadding(cardViewDelegate: CardViewDelegate) {
        // Without compat padding the card gets zero shadow padding on all four sides, whatever the
        // drawable's padding and radius.
        if (!(cardViewDelegate.cardView as CardView).useCompatPadding) {
            cardViewDelegate.setShadowPadding(0, 0, 0, 0)
            return
        }
        val roundedCardDrawable = cardViewDelegate.cardBackground as RoundedCardDrawable
        val padding = roundedCardDrawable.padding
        val radius = roundedCardDrawable.radius
        val cardView = cardViewDelegate.cardView as CardView
        val horizontalPadding = CardMath.calculateHorizontalPadding(padding, radius, cardView.preventCornerOverlap)
        // Values are rounded up, so a fractional amount such as 3.2 becomes 4 pixels rather than
        // 3; left and right share the horizontal value, top and bottom the vertical one.
        val horizontal = ceil(horizontalPadding.toDouble()).toInt()
        val verticalPadding = CardMath.calculateVerticalPadding(padding, radius, cardView.preventCornerOverlap)
        val vertical = ceil(verticalPadding.toDouble()).toInt()
        cardViewDelegate.setShadowPadding(horizontal, vertical, horizontal, vertical)
    }

    /**
     * Returning false leaves the submenu open request unhandled here.
     */
    override fun onOpenSubMenu(menuBuilder: MenuBuilder?): Boolean {
        return false
    }

    /**
     * Ignores the task and always continues with null.
     */
    override fun then(task: Task?): Any? {
        return null
    }
}
