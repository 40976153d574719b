/*
 * Plain JVM tests of the page builders that check the strings they emit: tap names quoted for
 * JavaScript, the compass showing its inputs and its no-fix case, distinct styles, and escaped
 * names.
 */
package app.mapscreen

import app.schedule.MapPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WatchHtmlTest {
    /**
     * Fixed inputs. An accuracy of 4.6 must round to "±5 m".
     */
    private fun compass(name: String = "Main Stage", hasLocation: Boolean = true, style: CompassStyle = CompassStyle.NEON) =
        buildWatchFestivalHtml(42.5f, "350 m", name, "21:45", listOf(FriendLocation("Zed", 39.93, -82.41, "80 m", 50, 90f)),
            17f, 4.6f, true, hasLocation, "Syncing", style)

    @Test fun mapPageDefinesControlsAndTapsEachPointByName() {
        val points = listOf(MapPoint("Bob's \"Bar\"", "FOOD", 39.93, -82.41), MapPoint("Tent", "camp", 39.931, -82.409))
        val html = buildWatchMapHtml(points, null, 39.932, -82.41, 17f, points[1])
        listOf("function setLayer(", "function setSatellite(", "function recenter(",
            "AndroidBridge.onPointTap('Bob\\u0027s \\u0022Bar\\u0022')", "AndroidBridge.onPointTap('Tent')").forEach { assertTrue(it, it in html) }
        // A null list draws no point.
        assertFalse("onPointTap" in buildWatchMapHtml(null, null, 39.932, -82.41, 17f, null))
    }

    @Test fun compassShowsWhatItIsGiven() {
        val html = compass()
        listOf("Main Stage", "350 m", "21:45", "±5 m", "Syncing", "Zed", "rotate(42.5)").forEach { assertTrue(it, it in html) }
        val noFix = compass(hasLocation = false)
        assertTrue("No GPS fix" in noFix)
        assertFalse("rotate(" in noFix)
    }

    @Test fun compassStylesDiffer() {
        // Three styles must give three different pages.
        assertEquals(3, CompassStyle.values().map { compass(style = it) }.toSet().size)
    }

    @Test fun compassEscapesNames() {
        val html = compass(name = "<b>&\"x\"")
        assertTrue("&lt;b&gt;&amp;&quot;x&quot;" in html)
        assertFalse("<b>" in html)
    }
}
