/*
 * Builds the Wear OS screens of an event app: a day schedule with stage filter and favourites, a
 * compass page, a friends list, a web map, a settings page, a point list and a navigation prompt.
 * MainScreen receives all data as parameters and sends every user action out through callbacks. It
 * keeps only the pager positions and the name of the point last tapped on the map, which becomes
 * the schedule's starting stage filter. The compass and map pages show HTML built by
 * buildWatchFestivalHtml and buildWatchMapHtml in WebViews. The map page receives taps through a
 * JavaScript bridge and gets layer, satellite and recenter state through evaluateJavascript.
 */
package app.mapscreen

import android.content.Context
import android.location.Location
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.items
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.Card
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.TimeText
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition
import app.schedule.FestivalSchedule
import app.schedule.MapPoint
import app.schedule.TocEntry
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Chooses one screen per composition. The point list, the navigation prompt and the alert each
 * take the whole screen in that priority order. Otherwise a vertical pager shows the horizontal
 * page set above the settings page. Nullable callbacks such as onNavigateToStage, onToggleFavorite
 * and onToggleDemo may be absent. The pages either skip them or leave the matching control without
 * effect.
 */
@Composable
fun MainScreen(
    hasLocation: Boolean,
    showTocList: Boolean,
    bearing: Float,
    distanceText: String,
    friendName: String,
    currentTime: String,
    watchFriends: List<FriendLocation>,
    zoom: Float,
    accuracy: Float?,
    isConnected: Boolean,
    statusMessage: String?,
    fullTocList: List<MapPoint>,
    timelineData: List<MapPoint>,
    compassStyle: CompassStyle,
    selectedTocEntry: TocEntry?,
    location: Location?,
    mapTarget: MapPoint?,
    navigationPrompt: MapPoint?,
    selectedStage: String?,
    promptDistance: String?,
    alert: WatchAlert?,
    onNavigateToStage: ((String) -> Unit)?,
    onMarkVisited: (() -> Unit)?,
    onDismissAlert: () -> Unit,
    onStyleChange: (CompassStyle) -> Unit,
    onTocClick: () -> Unit,
    onPointSelect: (MapPoint) -> Unit,
    onNavigateCompass: (MapPoint) -> Unit,
    onViewOnMap: (MapPoint) -> Unit,
    onDismissPrompt: () -> Unit,
    onTocClose: () -> Unit,
    favoriteArtists: Set<String>?,
    onToggleFavorite: ((String) -> Unit)?,
    isDemoActive: Boolean,
    onToggleDemo: (() -> Unit)?,
    modifier: Modifier = Modifier
) {

    // Four horizontal pages: 0 schedule, 1 compass, 2 friends, and any higher index the map. Page
    // 1 comes first, so the compass is the first page shown.
    val pagerState = rememberPagerState(initialPage = 1, pageCount = { 4 })
    // Vertical page 0 holds the horizontal pager and page 1 holds settings.
    val verticalPagerState = rememberPagerState(initialPage = 0, pageCount = { 2 })
    val scope = rememberCoroutineScope()
    // Set only by map taps and never cleared here. While non-null it wins over selectedStage as
    // the schedule's starting filter.
    var focusedPointName by remember { mutableStateOf<String?>(null) }


    // The clock overlay is hidden while the point list or the navigation prompt fills the screen.
    Scaffold(
        modifier = modifier,
        vignette = { Vignette(vignettePosition = VignettePosition.TopAndBottom) },
        timeText = { if (!showTocList && navigationPrompt == null) TimeText() }
    ) {
        // Branch order sets priority. For example, with showTocList true and an alert pending, the
        // alert shows only after the list closes.
        when {
            // Picking a point reports it, closes the list and returns both pagers to the compass.
            showTocList -> WatchTocList(
                title = selectedTocEntry?.name,
                points = fullTocList,
                onPointSelect = { point ->
                    onPointSelect(point)
                    onTocClose()
                    scope.launch {
                        // Both pager states live above this when, so they keep their positions
                        // while the list is shown. These scrolls run in order in one coroutine and
                        // take effect when the pagers return.
                        verticalPagerState.scrollToPage(0)
                        pagerState.scrollToPage(1)
                    }
                },
                onClose = onTocClose
            )
            // navigationPrompt is non-null in this branch, so the button lambdas pass that same
            // point to onNavigateCompass and onViewOnMap.
            navigationPrompt != null -> NavigationPromptCard(
                point = navigationPrompt,
                distance = promptDistance,
                onNavigateCompass = { onNavigateCompass(navigationPrompt) },
                onViewOnMap = { onViewOnMap(navigationPrompt) },
                onMarkVisited = onMarkVisited,
                onDismiss = onDismissPrompt
            )
            // The alert has no buttons: a tap anywhere on the screen calls onDismissAlert.
            alert != null -> Box(
                modifier = Modifier.fillMaxSize().clickable(onClick = onDismissAlert),
                contentAlignment = Alignment.Center
            ) {
                Text(alert.message, color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
            else -> VerticalPager(
                state = verticalPagerState,
                modifier = Modifier.fillMaxSize()
            ) { verticalPage ->
                if (verticalPage == 0) {
                    // Built inside vertical page 0, so swiping up from any horizontal page reaches
                    // settings.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize()
                    ) { page ->
                        when (page) {
                            // A null favourites set becomes empty, and absent callbacks are
                            // skipped through invoke?. The back button animates to the compass
                            // page.
                            0 -> TimelineScreen(
                                data = timelineData,
                                favoriteArtists = favoriteArtists ?: emptySet(),
                                initialCategory = focusedPointName ?: selectedStage,
                                onToggleFavorite = { artist -> onToggleFavorite?.invoke(artist) },
                                onNavigateToStage = { stage -> onNavigateToStage?.invoke(stage) },
                                onBackToCompass = { scope.launch { pagerState.animateScrollToPage(1) } }
                            )
                            // The Box around the compass content opens the point list through
                            // onTocClick when clicked.
                            1 -> Box(modifier = Modifier.fillMaxSize().clickable(onClick = onTocClick)) {
                                WatchAppContent(
                                    bearing = bearing,
                                    distance = distanceText,
                                    name = friendName,
                                    time = currentTime,
                                    friends = watchFriends,
                                    zoom = zoom,
                                    accuracy = accuracy,
                                    isConnected = isConnected,
                                    hasLocation = hasLocation,
                                    statusMessage = statusMessage,
                                    compassStyle = compassStyle
                                )
                            }
                            // Shows the same friend list that the compass page receives.
                            2 -> WatchFriendsScreen(friends = watchFriends)
                            else -> WatchMapScreen(
                                listPoints = fullTocList,
                                friends = watchFriends,
                                userLat = location?.latitude,
                                userLon = location?.longitude,
                                targetZoom = zoom,
                                targetPoint = mapTarget,
                                isDemoActive = isDemoActive,
                                onToggleDemo = onToggleDemo,
                                onPointTapped = { point ->
                                    focusedPointName = point.name
                                    onPointSelect(point)
                                },
                                onNavigateToCompass = { scope.launch { pagerState.animateScrollToPage(1) } }
                            )
                        }
                    }
                } else {
                    // Shows the current style, which changes only when the caller passes back the
                    // value chosen through onStyleChange.
                    SettingsScreen(currentStyle = compassStyle, onStyleChange = onStyleChange)
                }
            }
        }
    }
}

/**
 * Lists every CompassStyle value as a button in declaration order and highlights the one equal to
 * currentStyle. A tap reports that style and keeps no state here, so the highlight moves only when
 * the caller passes the new style back.
 */
@Composable
fun SettingsScreen(
    currentStyle: CompassStyle,
    onStyleChange: (CompassStyle) -> Unit,
    modifier: Modifier = Modifier
) {
    ScalingLazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 32.dp)
    ) {
        item {
            Text("Settings", color = Color.Cyan, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
        item {
            Text("Select Compass Style:", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
        }
        item {
            // All style buttons sit in one list item, so the column scrolls and scales them as a
            // single block.
            CompassStyle.values().forEach { style ->
                val isSelected = currentStyle == style
                Button(
                    onClick = { onStyleChange(style) },
                    modifier = Modifier.padding(vertical = 2.dp).fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = if (isSelected) Color(0xFF00FFFF) else Color(0xFF222222),
                        contentColor = if (isSelected) Color.Black else Color.White
                    )
                ) { Text(style.label, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
/**
 * Shows one day's performances, optionally limited to one stage, with past start times shaded and
 * favourite groups marked. The day and the filter are local state. Taps go out through
 * onNavigateToStage, onToggleFavorite and onBackToCompass.
 */
@Composable
fun TimelineScreen(
    data: List<MapPoint>,
    favoriteArtists: Set<String>,
    initialCategory: String?,
    onToggleFavorite: (String) -> Unit,
    onNavigateToStage: (String) -> Unit,
    onBackToCompass: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts on the day FestivalSchedule reports as current and then keeps the user's choice
    // across recompositions.
    var selectedDayName by remember { mutableStateOf(FestivalSchedule.currentDayName()) }
    // The remember has no key, so initialCategory is read only on first composition. A later value
    // from the caller does not replace the filter already in use.
    var activeCategory  by remember { mutableStateOf(initialCategory) }

    // Performances are fetched again only when the selected day changes. The day's stages are
    // flattened into (stage, performance) pairs in start order on the festival-night clock.
    val dayItems = remember(selectedDayName) {
        // sortedBy is stable, so performances with equal start minutes keep the stage order
        // returned by getPerformances.
        FestivalSchedule.getPerformances(selectedDayName)
            .flatMap { (stage, performances) -> performances.map { stage to it } }
            .sortedBy { FestivalSchedule.parseTimeToMinutes(it.second.time) }
    }

    // A stage matches when either name contains the other
    val currentItems = remember(dayItems, activeCategory) {
        // A null filter shows the whole day. For example, the filter "Main" matches stage "Main
        // Stage", and the filter "Main Stage" matches stage "Main".
        if (activeCategory == null) dayItems
        else dayItems.filter { it.first.contains(activeCategory!!, ignoreCase = true) || activeCategory!!.contains(it.first, ignoreCase = true) }
    }

    // Times before 06:00 still belong to the previous festival night
    val cal = Calendar.getInstance()
    // Minutes since local midnight. For example, 01:30 gives 90, which the next line moves to 90 +
    // 1440 = 1530.
    var nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    if (nowMinutes < 6 * 60) nowMinutes += 24 * 60
    // Compares positions in festivalDays. If the current day is not in that list, indexOf gives
    // -1, every listed day counts as later, and nothing is shaded.
    val isLaterDay = FestivalSchedule.festivalDays.indexOf(selectedDayName) > FestivalSchedule.festivalDays.indexOf(FestivalSchedule.currentDayName())

    ScalingLazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 8.dp, end = 8.dp, top = 26.dp, bottom = 36.dp)
    ) {
        // ── Festival days ──────────────────────────────────────────────────────
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Center) {
                // One button per festival day. Choosing one changes the remember key of dayItems,
                // which reloads and re-sorts that day's performances.
                FestivalSchedule.festivalDays.forEach { day ->
                    Button(
                        onClick = { selectedDayName = day },
                        modifier = Modifier.height(32.dp).padding(horizontal = 2.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = if (selectedDayName == day) Color(0xFF00FFFF) else Color(0xFF222222),
                            contentColor    = if (selectedDayName == day) Color.Black else Color.White
                        )
                    ) { Text(day, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }

        // ── Stage filter reset / back ──────────────────────────────────────────
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Clears the stage filter so every stage of the selected day is listed. The button
                // stays highlighted while no filter is active.
                Button(
                    onClick = { activeCategory = null },
                    modifier = Modifier.height(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = if (activeCategory == null) Color(0xFF00FFFF) else Color(0xFF222222),
                        contentColor    = if (activeCategory == null) Color.Black else Color.White
                    )
                ) { Text("Stages", fontSize = 8.sp, fontWeight = FontWeight.Bold) }
                // Hands back to the caller, which in MainScreen scrolls to the compass page.
                Button(onClick = onBackToCompass, modifier = Modifier.height(28.dp), colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF444444))) { Text("◀", fontSize = 8.sp) }
            }
        }

        if (currentItems.isEmpty()) {
            // Names the active filter when there is one. For example, "No Main here" for filter
            // "Main", or "No performances here" for no filter.
            item { Text("No ${activeCategory ?: "performances"} here", color = Color.Red, fontSize = 12.sp) }
        }

        // ── Stage performances ─────────────────────────────────────────────────
        items(currentItems) { (stageName, perf) ->
            val isFav        = perf.group in favoriteArtists
            // Compared against nowMinutes as plain minute counts, so both must use the same clock
            // for the shading to be correct.
            val startMin     = FestivalSchedule.parseTimeToMinutes(perf.time)
            // Only the start time is compared, so a performance already in progress is shaded the
            // same as one that has ended. Nothing on a later festival day is shaded.
            val isPastOrNow  = !isLaterDay && startMin <= nowMinutes

            // Tapping the chip asks to navigate to the performance's stage. Only the small icon
            // toggles the group's favourite state.
            Chip(
                onClick = { onNavigateToStage(stageName) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 1.5.dp),
                colors = ChipDefaults.chipColors(
                    backgroundColor       = if (isPastOrNow) Color(0xFF222222) else Color(0xFF111111),
                    contentColor          = Color.White,
                    secondaryContentColor = Color.LightGray
                ),
                label = { Text("${perf.time} ${perf.group}", fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1) },
                secondaryLabel = { Text(stageName, fontSize = 7.sp, color = Color.Cyan, fontWeight = FontWeight.Bold, maxLines = 1) },
                icon = {
                    Text(
                        if (isFav) "❤️" else "🎸",
                        fontSize = 11.sp,
                        modifier = Modifier.clickable { onToggleFavorite(perf.group) }
                    )
                }
            )
        }
    }
}

/**
 * Shows the compass page as generated HTML in a WebView. There is no script channel, so every
 * recomposition with new values reloads the whole page from freshly built HTML.
 */
@Composable
fun WatchAppContent(
    bearing:        Float,
    distance:       String,
    name:           String,
    time:           String,
    friends:        List<FriendLocation>,
    zoom:           Float,
    accuracy:       Float?,
    isConnected:    Boolean,
    hasLocation:    Boolean,
    statusMessage:  String?,
    compassStyle:   CompassStyle,
    modifier:       Modifier = Modifier
) {
    AndroidView(
        factory = { context: Context ->
            WebView(context).apply {
                // Scripts must run for the generated page to draw its content.
                settings.javaScriptEnabled = true
                // A WebViewClient keeps any navigation inside this WebView instead of handing it
                // to an external browser.
                webViewClient = WebViewClient()
                loadDataWithBaseURL(
                    null,
                    buildWatchFestivalHtml(bearing, distance, name, time, friends, zoom, accuracy, isConnected, hasLocation, statusMessage, compassStyle),
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        },
        modifier = modifier.fillMaxSize(),
        update = { webView ->
            webView.loadDataWithBaseURL(
                null,
                buildWatchFestivalHtml(bearing, distance, name, time, friends, zoom, accuracy, isConnected, hasLocation, statusMessage, compassStyle),
                "text/html",
                "UTF-8",
                null
            )
        }
    )
}

/**
 * Shows a web map with overlay controls: a camp/fest layer switch, a jump to the compass, a GPS or
 * demo badge, a satellite toggle and a recenter button. The page is rebuilt from parameters on
 * each update. Overlay choices are kept in local state and replayed into the page after every
 * load.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WatchMapScreen(
    listPoints: List<MapPoint>?,
    friends: List<FriendLocation>?,
    userLat: Double?,
    userLon: Double?,
    targetZoom: Float,
    targetPoint: MapPoint?,
    isDemoActive: Boolean,
    onToggleDemo: (() -> Unit)?,
    onPointTapped: (MapPoint) -> Unit,
    onNavigateToCompass: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Used only to show the Toast when recentering is not possible.
    val context = LocalContext.current
    // Set in the factory and used by the overlay buttons to call page functions. Before the
    // factory runs it is null, and those calls are skipped.
    var mapWebView  by remember { mutableStateOf<WebView?>(null) }
    // Layer, satellite mode and recentring are not passed to buildWatchMapHtml. They reach the
    // page through evaluateJavascript, and the client sends them again after each reload.
    var layerIndex  by remember { mutableStateOf(0) }
    // Toggled by the bottom-left button and sent to the page as setSatellite(true or false).
    var isSatellite by remember { mutableStateOf(false) }
    // Becomes true after a recenter tap so that later reloads recentre again. The LaunchedEffect
    // below resets it when targetPoint changes.
    var isRecentered by remember { mutableStateOf(false) }
    // A new target point centres the page on it again.
    LaunchedEffect(targetPoint) { isRecentered = false }
    // The bridge is built once in the factory, so it reads the latest list through this state.
    val currentPoints by rememberUpdatedState(listPoints)

    // Both coordinates are needed. With only one of them the screen behaves as if there were no
    // fix.
    val hasUserCoords = userLat != null && userLon != null

    Box(modifier = modifier.fillMaxSize()) {

        // The factory runs once and sets up the client, the bridge and the first page. After that,
        // update reloads the page with current parameters.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // Scripts and DOM storage are on for the map page, and file and content URL
                    // access are off.
                    settings.apply {
                        javaScriptEnabled     = true
                        domStorageEnabled     = true
                        allowFileAccess       = false
                        allowContentAccess    = false
                        cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                    }
                    webViewClient = object : WebViewClient() {
                        // Runs after every page load, including each reload from update, so
                        // overlay state survives reloads. For example, layer 1, satellite on and
                        // not recentered send "setLayer(1);setSatellite(true)".
                        override fun onPageFinished(view: WebView, url: String?) {
                            // The lambda reads the remembered state objects, so it sends current
                            // values rather than those from when the factory ran.
                            view.evaluateJavascript("setLayer($layerIndex);setSatellite($isSatellite)" + if (isRecentered) ";recenter()" else "", null)
                        }
                    }
                    // Registered as AndroidBridge so the page script can call
                    // AndroidBridge.onPointTap with a point name.
                    addJavascriptInterface(object {
                        @JavascriptInterface fun onPointTap(pointName: String) {
                            // Removes every character that is not a letter, digit, whitespace,
                            // slash, dot, underscore or hyphen, then trims and turns underscores
                            // into spaces. For example, "Main_Stage!" becomes "Main Stage".
                            val clean = pointName.replace(Regex("[^\\p{L}\\p{N}\\s/._-]"), "").trim().replace("_", " ")
                            // The match ignores case and takes the first point with that name. A
                            // null list or an unknown name does nothing.
                            currentPoints?.find { it.name.equals(clean, true) }?.let { onPointTapped(it) }
                        }
                    }, "AndroidBridge")
                    // No base URL is given, so the page has no origin of its own.
                    loadDataWithBaseURL(
                        null,
                        buildWatchMapHtml(listPoints, friends, userLat, userLon, targetZoom, targetPoint),
                        "text/html",
                        "UTF-8",
                        null
                    )
                    // Kept so the overlay click handlers can reach the page.
                    mapWebView = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                webView.loadDataWithBaseURL(
                    null,
                    buildWatchMapHtml(listPoints, friends, userLat, userLon, targetZoom, targetPoint),
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        )

        // Top bar: Camp / Fest layer switch and compass jump
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 22.dp)
                .fillMaxWidth(0.78f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Layer 1 is labelled Camp and layer 0 is labelled Fest.
            val layerLabel = if (layerIndex == 1) "⛺ Camp" else "🎪 Fest"
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xDD111111))
                    .border(1.dp, Color(0xFF00E5FF), RoundedCornerShape(12.dp))
                    .clickable {
                        // Switches between 0 and 1 and sends the change to the page at once.
                        // onPageFinished reads the new value on later reloads.
                        layerIndex = if (layerIndex == 1) 0 else 1
                        mapWebView?.evaluateJavascript("setLayer($layerIndex)", null)
                    }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(layerLabel, color = Color(0xFF00E5FF), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }

            // Asks the caller to show the compass, which in MainScreen is horizontal page 1.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color(0xDD111111))
                    .border(1.5.dp, Color(0xFF00E5FF), CircleShape)
                    .clickable { onNavigateToCompass() },
                contentAlignment = Alignment.Center
            ) { Text("🧭", fontSize = 14.sp) }
        }

        // GPS status badge, shown in demo mode or while waiting for a fix
        val gpsBadge = when {
            // Demo mode wins over the missing-fix case, so the badge shows demo even without
            // coordinates.
            isDemoActive   -> "🧪 DEMO GPS (Prehistoric)"
            !hasUserCoords -> "📍 Searching for GPS..."
            else           -> null
        }
        // The badge appears only in demo mode or before a fix, and a tap on it runs onToggleDemo
        // when one is given.
        if (gpsBadge != null) {
            // Placed under the top bar. Its text colour tells demo from searching.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 58.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC000000))
                    .border(1.dp, Color(0x5500E5FF), RoundedCornerShape(8.dp))
                    .clickable { onToggleDemo?.invoke() }
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            ) {
                Text(
                    gpsBadge,
                    color = if (isDemoActive) Color(0xFFFFB74D) else Color(0xFF00E5FF),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Bottom bar: satellite toggle and recenter
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 20.dp)
                .fillMaxWidth(0.78f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Flips satellite mode and sends it to the page. The icon shows the mode a tap
            // switches to.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color(0xDD111111))
                    .border(1.dp, Color.White, CircleShape)
                    .clickable {
                        isSatellite = !isSatellite
                        mapWebView?.evaluateJavascript("setSatellite($isSatellite)", null)
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(if (isSatellite) "🔍" else "🌐", fontSize = 13.sp)
            }

            // The recenter button's colour reflects state: demo, no fix (dimmed with a grey
            // border) or a fix.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            isDemoActive   -> Color(0xFFFF9100)
                            !hasUserCoords -> Color(0x66333333)
                            else           -> Color(0xDD00E5FF)
                        }
                    )
                    .border(1.dp, if (!hasUserCoords && !isDemoActive) Color.Gray else Color.White, CircleShape)
                    .combinedClickable(
                        onLongClick = { onToggleDemo?.invoke() },
                        onClick = {
                            if (hasUserCoords || isDemoActive) {
                                // Works with a fix or in demo mode. The flag makes every later
                                // reload recentre too, until targetPoint changes.
                                isRecentered = true
                                mapWebView?.evaluateJavascript("recenter()", null)
                            } else {
                                // Without a fix or demo mode, the page is not called and a short
                                // Toast is shown instead.
                                Toast.makeText(context, "Searching for GPS...", Toast.LENGTH_SHORT).show()
                            }
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Shows the demo icon in demo mode, otherwise the target icon.
                Text(if (isDemoActive) "🧪" else "🎯", fontSize = 14.sp)
            }
        }
    }
}

/**
 * Shows a title with a close button and one chip per point with its category icon. Picking a point
 * only calls onPointSelect. Closing the list after a pick is left to the caller, as MainScreen
 * does.
 */
@Composable
fun WatchTocList(
    title:           String?,
    points:          List<MapPoint>,
    onPointSelect:   (MapPoint) -> Unit,
    onClose:         () -> Unit,
    modifier:        Modifier = Modifier
) {
    ScalingLazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 32.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // A null title leaves the header text empty, but the close button stays.
                Text(title ?: "", color = Color.Cyan, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Button(onClick = onClose, modifier = Modifier.size(32.dp), colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF444444))) { Text("X", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            }
        }
        // Points appear in the order given, with no sorting or filtering here.
        items(points) { point ->
            val catIcon = categoryIcon(point.category)
            Chip(
                onClick  = { onPointSelect(point) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                colors   = ChipDefaults.chipColors(backgroundColor = Color(0xFF222222), contentColor = Color.White, secondaryContentColor = Color.Cyan),
                label    = { Text(point.name, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 2) },
                secondaryLabel = { Text(point.category, fontSize = 10.sp, color = Color.LightGray, fontWeight = FontWeight.Bold) },
                icon     = { Text(catIcon, fontSize = 14.sp) }
            )
        }
    }
}

/** The icon of a point's category, shown in the list and on the map. */
fun categoryIcon(category: String) = when (category.uppercase()) {
    "VIEWPOINT" -> "🔭"
    "FOOD"      -> "🍔"
    "REST"      -> "🛟"
    "PARK"      -> "🔋"
    "MEDIC"     -> "💊"
    "TOILET"    -> "🚻"
    "NOTICE"    -> "📣"
    "ENTRANCE"  -> "🚪"
    "PEOPLE"    -> "👨"
    "CAMP"      -> "⛺"
    "FEST"      -> "🎪"
    else        -> "📌"
}

/**
 * Shows a full-screen card for one point with its name, category and optional distance. It offers
 * compass navigation, opening the map, an optional mark-visited action and a dismiss button. Each
 * button only calls its callback, and all resulting state changes happen in the caller.
 */
@Composable
fun NavigationPromptCard(
    point: MapPoint,
    distance: String?,
    onNavigateCompass: () -> Unit,
    onViewOnMap: () -> Unit,
    onMarkVisited: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize().background(Color(0xEE080808)).padding(14.dp), contentAlignment = Alignment.Center) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // Long names are cut to two lines with an ellipsis.
            Text("📍 ${point.name}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(modifier = Modifier.height(2.dp))
            Text(point.category, color = Color(0xFF00E5FF), fontSize = 11.sp, textAlign = TextAlign.Center)

            // The distance line is left out entirely when no distance is known.
            if (distance != null) {
                Text("Distance: $distance", color = Color.LightGray, fontSize = 10.sp, textAlign = TextAlign.Center)
            }
            Spacer(modifier = Modifier.height(10.dp))

            Button(onClick = onNavigateCompass, modifier = Modifier.fillMaxWidth(0.9f).height(32.dp), colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF00E5FF))) { Text("🧭 Navigate to Navigation Compass", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            Spacer(modifier = Modifier.height(6.dp))

            Button(onClick = onViewOnMap, modifier = Modifier.fillMaxWidth(0.9f).height(32.dp), colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF222222))) { Text("🎪 Open Festival Map", fontSize = 10.sp, fontWeight = FontWeight.Bold) }

            // The mark-visited button appears only when the caller supplies a callback.
            if (onMarkVisited != null) {
                Spacer(modifier = Modifier.height(6.dp))
                Button(onClick = onMarkVisited, modifier = Modifier.fillMaxWidth(0.9f).height(32.dp), colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFFFFA726))) { Text("✔️ Already here (discard)", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            }

            Spacer(modifier = Modifier.height(6.dp))
            // Despite its label, this button only calls onDismiss. In MainScreen that clears the
            // prompt and shows the pagers again.
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth(0.9f).height(28.dp), colors = ButtonDefaults.buttonColors(backgroundColor = Color.Transparent)) { Text("Explore Festival Map", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Lists friends as cards with name, distance, battery level and bearing. An empty list shows a
 * searching message instead.
 */
@Composable
fun WatchFriendsScreen(
    friends:  List<FriendLocation>,
    modifier: Modifier = Modifier
) {
    ScalingLazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 32.dp)
    ) {
        item {
            Text("👯‍♀️ Hive FriendFinder", color = Color.Cyan, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.padding(bottom = 8.dp))
        }
        if (friends.isEmpty()) {
            item {
                Text("Searching for hive peers...", color = Color.LightGray, fontSize = 11.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            }
        } else {
            // The card's click handler is empty, so tapping a friend does nothing.
            items(friends) { friend ->
                Card(
                    onClick = { },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(4.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(friend.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            Text(friend.distance, color = Color.Yellow, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
                        // toInt truncates the bearing. For example, 271.9 is shown as 271°.
                        Text("Battery: ${friend.batteryLevel}% | Bearing: ${friend.bearing.toInt()}°", color = Color.Gray, fontSize = 9.sp)
                    }
                }
            }
        }
    }
}
