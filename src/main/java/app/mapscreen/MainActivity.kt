/*
 * Runs the watch app: it takes GPS fixes, swaps in a fixed fix at the Prehistoric Stage while demo
 * mode is on, and, while the activity is started, posts the position to the hive URL about every
 * 30 seconds and takes back the other members and any alert. All screen state is held in Compose
 * mutable state, so a write from the location callback, the hive loop or a MainScreen callback
 * recomposes the screen. Favourites and the compass style are read from shared preferences in
 * onCreate and are written back on each change. Location updates start only once the permission is
 * granted, and they stop in onDestroy.
 */
package app.mapscreen

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.schedule.FestivalSchedule
import app.schedule.MapPoint
import app.schedule.TocEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Starts MainScreen and holds the state behind every one of its inputs. */
class MainActivity : ComponentActivity(), LocationListener {

    /**
     * Lazy, so the call waits until the activity has a context, which it lacks while its fields
     * are being built.
     */
    private val prefs by lazy { getSharedPreferences("festival", MODE_PRIVATE) }
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * Every stage becomes a "FEST" point. This full list is kept apart from points, so
     * onNavigateToStage still finds a stage after it has been discarded from points.
     */
    private val stages = FestivalSchedule.stageLocations.map { (name, at) -> MapPoint(name, "FEST", at.first, at.second) }
    /**
     * getValue throws if the map has no "Prehistoric Stage". Only latitude and longitude are set,
     * so in demo mode hasAccuracy is false and no accuracy is shown.
     */
    private val demoFix = FestivalSchedule.stageLocations.getValue("Prehistoric Stage").let { (lat, lon) -> locationAt(lat, lon) }

    private var fix by mutableStateOf<Location?>(null)
    private var isDemoActive by mutableStateOf(false)
    /**
     * Starts as every stage and only shrinks, through onMarkVisited. The same list feeds both the
     * point list and the timeline.
     */
    private var points by mutableStateOf(stages)
    private var showTocList by mutableStateOf(false)
    private var navigationPrompt by mutableStateOf<MapPoint?>(null)
    private var selectedStage by mutableStateOf<String?>(null)
    private var compassTarget by mutableStateOf<MapPoint?>(null)
    private var mapTarget by mutableStateOf<MapPoint?>(null)
    /**
     * Stays empty until the clock loop's first tick.
     */
    private var currentTime by mutableStateOf("")
    // Hive members as last reported; distance and bearing are filled in from the fix when shown.
    private var peers by mutableStateOf(emptyList<FriendLocation>())
    private var isConnected by mutableStateOf(false)
    private var statusMessage by mutableStateOf<String?>(null)
    /**
     * Each non-empty alert from the hive replaces this one. Only onDismissAlert clears it.
     */
    private var alert by mutableStateOf<WatchAlert?>(null)
    private var favoriteArtists by mutableStateOf(emptySet<String>())
    private var compassStyle by mutableStateOf(CompassStyle.NEON)

    /**
     * Demo mode wins over the real fix. GPS updates keep writing fix underneath, so turning demo
     * off shows the latest real position at once.
     */
    private val location get() = if (isDemoActive) demoFix else fix

    /**
     * Registered while the activity's fields are built, before it starts. A denial leaves updates
     * off, so only demo mode then gives a position.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startLocationUpdates()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default is never null, so the !! cannot fail here. toSet keeps the activity's own
        // copy rather than the set the preferences handed out.
        favoriteArtists = prefs.getStringSet("favorites", emptySet())!!.toSet()
        // NEON is used when nothing is stored. valueOf throws if the stored name matches no
        // CompassStyle constant.
        compassStyle = CompassStyle.valueOf(prefs.getString("style", CompassStyle.NEON.name)!!)
        // With the permission already held, updates start at once. Otherwise they start from
        // permissionRequest's callback.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
        } else {
            permissionRequest.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // repeatOnLifecycle cancels both loops when the activity stops and restarts them at
        // STARTED, so the clock and hive traffic run only while the activity is started. The first
        // exchange runs immediately on each start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The clock is formatted as HH:mm each second, so the minute shown changes within
                // a second of turning over.
                launch { while (true) { currentTime = SimpleDateFormat("HH:mm", Locale.US).format(Date()); delay(1_000) } }
                while (true) { exchangeWithHive(); delay(30_000) }
            }
        }
        // Every state field read inside this block is tracked, so any write to it redraws
        // MainScreen with fresh arguments.
        setContent {
            // Copied into locals so the null checks below can smart-cast them.
            val here = location
            val target = compassTarget
            // Without a fix or a target, the bearing is 0 and the distance "--". Peers arrive from
            // the hive with an empty distance and a 0 bearing; each composition fills both in from
            // the current fix. onNavigateToStage ignores names that are not stages.
            // onToggleFavorite writes the whole set on each toggle.
            MainScreen(
                hasLocation = here != null,
                showTocList = showTocList,
                bearing = if (here != null && target != null) here.bearingDegrees(target.latitude, target.longitude) else 0f,
                distanceText = if (here != null && target != null) here.distanceText(target.latitude, target.longitude) else "--",
                friendName = target?.name ?: "",
                currentTime = currentTime,
                watchFriends = peers.map { peer ->
                    if (here == null) peer
                    else peer.copy(distance = here.distanceText(peer.latitude, peer.longitude), bearing = here.bearingDegrees(peer.latitude, peer.longitude))
                },
                zoom = MAP_ZOOM,
                accuracy = here?.takeIf { it.hasAccuracy() }?.accuracy,
                isConnected = isConnected,
                statusMessage = statusMessage,
                fullTocList = points,
                timelineData = points,
                compassStyle = compassStyle,
                selectedTocEntry = TocEntry("Festival Stages"),
                location = here,
                mapTarget = mapTarget,
                navigationPrompt = navigationPrompt,
                selectedStage = selectedStage,
                promptDistance = navigationPrompt?.let { p -> here?.distanceText(p.latitude, p.longitude) },
                alert = alert,
                onNavigateToStage = { stage ->
                    stages.find { it.name == stage }?.let { navigationPrompt = it; selectedStage = stage }
                },
                onMarkVisited = { points = points - navigationPrompt!!; navigationPrompt = null },
                onDismissAlert = { alert = null },
                onStyleChange = { style ->
                    compassStyle = style
                    prefs.edit().putString("style", style.name).apply()
                },
                onTocClick = { showTocList = true },
                onPointSelect = { navigationPrompt = it },
                onNavigateCompass = { compassTarget = it; navigationPrompt = null },
                onViewOnMap = { mapTarget = it; navigationPrompt = null },
                onDismissPrompt = { navigationPrompt = null },
                onTocClose = { showTocList = false },
                favoriteArtists = favoriteArtists,
                onToggleFavorite = { artist ->
                    favoriteArtists = if (artist in favoriteArtists) favoriteArtists - artist else favoriteArtists + artist
                    prefs.edit().putStringSet("favorites", favoriteArtists).apply()
                },
                isDemoActive = isDemoActive,
                onToggleDemo = { isDemoActive = !isDemoActive }
            )
        }
    }

    /**
     * Unregisters this activity as the listener, so the location manager no longer holds on to it.
     */
    override fun onDestroy() {
        locationManager.removeUpdates(this)
        super.onDestroy()
    }

    /**
     * Each fix replaces the last one. In demo mode it is stored but not shown.
     */
    override fun onLocationChanged(location: Location) {
        fix = location
    }

    /**
     * getLastKnownLocation gives an immediate fix, or null, before the first update arrives. A 1 s
     * minimum time and a 0 m minimum distance let every fix through. A revoked permission ends up
     * as a status message instead of a crash.
     */
    private fun startLocationUpdates() {
        try {
            fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, this)
        } catch (e: SecurityException) {
            statusMessage = "Location permission denied"
        }
    }

    /** Sends this watch's position to the hive and takes the other members and any alert back. */
    private suspend fun exchangeWithHive() {
        // One snapshot, so the request body and the checks use the same position.
        val here = location
        // Without a position nothing is sent, and the screen reads as offline.
        if (here == null) {
            isConnected = false
            statusMessage = "Waiting for GPS fix"
            return
        }
        // The battery level as a percentage.
        val battery = (getSystemService(BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val post = JSONObject().put("name", getString(R.string.hive_name)).put("lat", here.latitude).put("lon", here.longitude).put("battery", battery)
        try {
            // The request runs on the IO dispatcher. The state writes after it run back on
            // lifecycleScope's main dispatcher.
            val answer = withContext(Dispatchers.IO) { postJson(getString(R.string.hive_url), post) }
            // A missing "friends" array gives a length of 0, and so an empty peer list.
            val friends = answer.optJSONArray("friends")
            peers = (0 until (friends?.length() ?: 0)).map { i ->
                val friend = friends!!.getJSONObject(i)
                // A member without a name, lat or lon throws a JSONException. That fails the whole
                // round and keeps the previous peers. A missing battery reads as 0.
                FriendLocation(friend.getString("name"), friend.getDouble("lat"), friend.getDouble("lon"), "", friend.optInt("battery"), 0f)
            }
            // optString gives "" when there is no alert, and that leaves any shown alert in place.
            answer.optString("alert").takeIf { it.isNotEmpty() }?.let { alert = WatchAlert(it) }
            isConnected = true
            statusMessage = null
        } catch (e: Exception) {
            // Only network and JSON failures count as unreachable. Anything else is rethrown,
            // including the CancellationException raised when the lifecycle stops the loop.
            if (e !is IOException && e !is JSONException) throw e
            isConnected = false
            statusMessage = "Hive unreachable"
        }
    }

    /**
     * Geometry helpers shared by the screen arguments. bearingDegrees maps bearingTo's -180..180
     * range onto 0..360, so -90 becomes 270 and 45 stays 45.
     */
    private companion object {
        /**
         * Passed to MainScreen as the map zoom.
         */
        const val MAP_ZOOM = 17f

        /**
         * Builds a bare Location with only latitude and longitude set, so that distanceTo and
         * bearingTo can take plain coordinates.
         */
        fun locationAt(lat: Double, lon: Double) = Location("point").also { it.latitude = lat; it.longitude = lon }

        /** The distance to a place, in metres or kilometres. */
        fun Location.distanceText(lat: Double, lon: Double): String {
            // distanceTo gives metres along the ellipsoid.
            val metres = distanceTo(locationAt(lat, lon))
            // toInt truncates, so 999.7 m reads "999 m" and 1234 m reads "1.2 km". Locale.US keeps
            // the decimal point a dot.
            return if (metres < 1000f) "${metres.toInt()} m" else String.format(Locale.US, "%.1f km", metres / 1000f)
        }

        /** The bearing to a place, 0 to 360 degrees from north. */
        fun Location.bearingDegrees(lat: Double, lon: Double) = (bearingTo(locationAt(lat, lon)) + 360f) % 360f
    }
}

/** POSTs [body] as JSON to [url] and reads the JSON answer. */
internal fun postJson(url: String, body: JSONObject): JSONObject {
    // Each call opens its own connection, so calls share no state.
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        // Both waits are capped at 5 s, so one exchange stalls the loop for at most about 10 s of
        // network waiting.
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Kotlin's toByteArray encodes the body as UTF-8.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // An error status makes inputStream throw an IOException, and a body that is not JSON
        // throws a JSONException. exchangeWithHive turns both into "Hive unreachable".
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
        // Runs on success and on failure, so no connection is left open.
        connection.disconnect()
    }
}
