/*
 * Robolectric tests that launch MainActivity against a local HiveServer on the port of the app's
 * hive URL, drive MainScreen with Compose test actions and swipes, and read each WebView's page
 * from the shadow's last loaded data. @Before starts the hive and grants location. Each test then
 * optionally simulates a fix at The Crater, seeds hive members, and launches. @After closes the
 * scenario and stops the server, so every test must call launch.
 */
package app.mapscreen

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.schedule.FestivalSchedule
import hive.HiveServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule, because ActivityScenario launches the activity inside each test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read from the app's resources, so the server binds the very port that the activity posts to.
     */
    private val hiveUrl = app.getString(R.string.hive_url)
    private lateinit var hive: HiveServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun startHive() {
        hive = HiveServer(URL(hiveUrl).port).start()
        // Granted before launch, so onCreate starts updates directly instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun stop() {
        scenario.close()
        hive.stop()
    }

    /** Launches the app, with a GPS fix at the Crater first when [withFix]. */
    private fun launch(withFix: Boolean = true) {
        // Simulated before launch, so getLastKnownLocation already returns this fix, with accuracy
        // 4, in onCreate.
        if (withFix) {
            val (lat, lon) = FestivalSchedule.stageLocations.getValue("The Crater")
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 4f; time = System.currentTimeMillis() }
            )
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    private fun member(name: String, stage: String, alert: String? = null) {
        val (lat, lon) = FestivalSchedule.stageLocations.getValue(stage)
        // Posts to the hive just as the activity does. With a null alert, putOpt leaves the key
        // out.
        postJson(hiveUrl, JSONObject().put("name", name).put("lat", lat).put("lon", lon).put("battery", 80).putOpt("alert", alert))
    }

    /**
     * Walks the whole view tree from the decor view on the activity's thread and collects every
     * WebView.
     */
    private fun webViews(): List<WebView> {
        val found = mutableListOf<WebView>()
        fun walk(view: View) {
            if (view is WebView) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        scenario.onActivity { walk(it.window.decorView) }
        return found
    }

    /**
     * The HTML the page builder produced for that WebView.
     */
    private fun html(webView: WebView) = shadowOf(webView).lastLoadDataWithBaseURL.data

    /**
     * Polls for up to 5 s, because hive answers arrive from the activity's background loop.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startsOnCompassPageWithHive() {
        launch()
        // Only the compass page is composed: one WebView, and no other page's title.
        compose.onAllNodesWithText("Hive FriendFinder").assertCountEquals(0)
        // single() fails unless exactly one WebView exists. The simulated accuracy of 4 shows as
        // "±4 m".
        val compass = html(webViews().single())
        assertTrue(compass.contains("±4 m"))
        // The README's start command shows what the screen holds.
        File("target/compass.html").writeText(compass)
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }

    @Test fun pointListSelectsAndCloses() {
        launch()
        // onNode fails unless exactly one node is clickable, so the compass page must hold one
        // clickable, and that one opens the point list.
        compose.onNode(hasClickAction()).performClick()
        compose.onNodeWithText("Festival Stages").assertExists()
        // Picking a point opens its prompt and closes the list.
        compose.onNodeWithText("Wompy Woods").performClick()
        compose.onNodeWithText("📍 Wompy Woods").assertExists()
        compose.onNodeWithText("Festival Stages").assertDoesNotExist()
        compose.onNodeWithText("Explore Festival Map").performClick()
        compose.onNode(hasClickAction()).performClick()
        compose.onNodeWithText("X").performClick()
        compose.onNodeWithText("Festival Stages").assertDoesNotExist()
    }

    /**
     * Opens the list, scrolls the lazy list until the row is composed, then taps it.
     */
    private fun prompt(point: String) {
        compose.onNode(hasClickAction()).performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(point))
        compose.onNodeWithText(point).performClick()
    }

    /** The rows of the list on screen, one a point among them. */
    private fun listRows() =
        compose.onNode(hasScrollToNodeAction()).fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount

    /**
     * Walks a prompt through each exit: compass navigation, the map, closing the list, and
     * discarding a point.
     */
    @Test fun promptNavigatesViewsDiscardsAndDismisses() {
        launch()
        prompt("Subsidia")
        compose.onNodeWithText("Distance: ", substring = true).assertExists()
        compose.onNodeWithText("🧭 Navigate to Navigation Compass").performClick()
        compose.waitForIdle()
        val compass = html(webViews().single())
        assertTrue(compass, compass.contains("Subsidia") && Regex("\\d+ m").containsMatchIn(compass))
        prompt("Forest Stage")
        compose.onNodeWithText("🎪 Open Festival Map").performClick()
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithText("⛺ Camp").assertDoesNotExist()
        assertTrue(webViews().any { html(it).contains("Forest Stage") })
        compose.onNodeWithText("🧭").performClick()
        compose.onNode(hasClickAction()).performClick()
        // Counted before the discard, so the drop by one can be checked after it.
        val rows = listRows()
        compose.onNodeWithText("X").performClick()
        prompt("Raptor Alley")
        // Discarding removes the prompted point from the list and closes the prompt.
        compose.onNodeWithText("✔️ Already here (discard)").performClick()
        compose.onNode(hasClickAction()).performClick()
        assertEquals(rows - 1, listRows())
        compose.onNodeWithText("Wompy Woods").performClick()
        compose.onNodeWithText("Explore Festival Map").performClick()
        compose.onNodeWithText("📍 Wompy Woods").assertDoesNotExist()
    }

    /**
     * The alert is seeded before launch, so the activity's first exchange brings it back.
     */
    @Test fun alertFromHiveShowsAndTapDismisses() {
        member("Bob", "Wompy Woods", alert = "Meet at the Crater")
        launch()
        waitForText("Meet at the Crater")
        compose.onNodeWithText("Meet at the Crater").performClick()
        compose.onNodeWithText("Meet at the Crater").assertDoesNotExist()
    }

    /**
     * The top edge of a text node, in root coordinates, used to compare row order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The only favourite's heart sits on the chip of [label]. */
    private fun assertFavourite(label: String) {
        // The heart is found in the unmerged tree, and its centre must lie inside the chip's
        // bounds.
        val heart = compose.onNodeWithText("❤️", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center
        assertTrue(compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.contains(heart))
    }

    /**
     * A right swipe reaches the timeline. Tapping a set opens its stage's prompt, and closing that
     * prompt brings the timeline back filtered.
     */
    @Test fun timelineDaysFilterFavouritesAndStages() {
        launch()
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNodeWithText("Friday").performClick()
        // The day reads in start order across stages.
        assertTrue(top("14:00 TYNAN") < top("14:00 SHANK AARON") && top("14:00 SHANK AARON") < top("14:30 PAPER SKIES"))
        compose.onNodeWithText("Saturday").performClick()
        // The first 🎸 marks the first Saturday set as a favourite.
        compose.onAllNodesWithText("🎸", useUnmergedTree = true)[0].performClick()
        assertFavourite("14:00 NEOTEK")
        compose.onNodeWithText("14:00 NEOTEK").performClick()
        compose.onNodeWithText("📍 Prehistoric Stage").assertExists()
        compose.onNodeWithText("Explore Festival Map").performClick()
        // The timeline comes back filtered to that stage; "Stages" clears the filter.
        compose.onNodeWithText("Friday").performClick()
        compose.onNodeWithText("14:00 SHANK AARON").assertDoesNotExist()
        compose.onNodeWithText("Stages").performClick()
        compose.onNodeWithText("14:00 SHANK AARON").assertExists()
        compose.onNodeWithText("◀").performClick()
        compose.onNodeWithText("Stages").assertDoesNotExist()
        // The favourite survives a restart.
        scenario.recreate()
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNodeWithText("Saturday").performClick()
        assertFavourite("14:00 NEOTEK")
    }

    /**
     * The expected text uses the same distance call and truncation as the activity. It relies on
     * the two stages being under 1000 m apart, or the screen would read km.
     */
    @Test fun friendsFromHiveWithDistance() {
        member("Alice", "Wompy Woods")
        launch()
        compose.onRoot().performTouchInput { swipeLeft() }
        waitForText("Alice")
        compose.onNodeWithText("Battery: 80% | Bearing: ", substring = true).assertExists()
        val crater = FestivalSchedule.stageLocations.getValue("The Crater")
        val woods = FestivalSchedule.stageLocations.getValue("Wompy Woods")
        val metres = FloatArray(1).also { Location.distanceBetween(crater.first, crater.second, woods.first, woods.second, it) }[0]
        compose.onNodeWithText("${metres.toInt()} m").assertExists()
    }

    /**
     * With no other members in the hive, the friends page shows its placeholder.
     */
    @Test fun friendsPlaceholderWithoutPeers() {
        launch()
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithText("Searching for hive peers...").assertExists()
    }

    /**
     * With no fix, 🎯 only shows a toast. The layer and satellite buttons send their JavaScript
     * calls to the map WebView.
     */
    @Test fun mapButtonsBridgeAndDemoMode() {
        launch(withFix = false)
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onRoot().performTouchInput { swipeLeft() }
        val map = webViews().single { html(it).contains("setLayer") }
        compose.onNodeWithText("🎯").performClick()
        assertEquals("Searching for GPS...", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("🎪 Fest").performClick()
        assertEquals("setLayer(1)", shadowOf(map).lastEvaluatedJavascript)
        compose.onNodeWithText("🌐").performClick()
        assertEquals("setSatellite(true)", shadowOf(map).lastEvaluatedJavascript)
        // Marks the page as loaded, so the reload that demo mode triggers can apply the saved
        // layer and satellite view.
        shadowOf(map).performSuccessfulPageLoadClientCallbacks()
        compose.onNodeWithText("📍 Searching for GPS...").performClick()
        compose.onNodeWithText("🧪 DEMO GPS (Prehistoric)").assertExists()
        // Demo mode reloads the page at its position, which keeps the chosen layer and satellite view.
        compose.waitUntil(5_000) { shadowOf(map).lastEvaluatedJavascript == "setLayer(1);setSatellite(true)" }
        val bridge = shadowOf(map).getJavascriptInterface("AndroidBridge")
        // Called on the main thread through reflection. The test expects this name to open the
        // Wompy Woods prompt.
        scenario.onActivity { bridge.javaClass.getMethod("onPointTap", String::class.java).invoke(bridge, "Wompy_Woods!") }
        compose.onNodeWithText("📍 Wompy Woods").assertExists()
        compose.onNodeWithText("Distance: ", substring = true).assertExists()
    }

    /**
     * An upward swipe opens settings and a downward swipe returns to the compass. After recreation
     * the page must match the Classic one, since the style is reloaded from preferences.
     */
    @Test fun settingsStyleRestylesCompassAndIsKept() {
        launch(withFix = false)
        // The clock is left out, so that a minute turning over doesn't count as a change.
        fun compass() = html(webViews().single()).replace(Regex("\\d\\d:\\d\\d"), "")
        val neon = compass()
        compose.onRoot().performTouchInput { swipeUp() }
        compose.onNodeWithText("Classic").performClick()
        compose.onRoot().performTouchInput { swipeDown() }
        val classic = compass()
        assertTrue(classic != neon)
        scenario.recreate()
        compose.waitForIdle()
        assertEquals(classic, compass())
    }
}
