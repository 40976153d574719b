/*
 * Builds the two HTML pages the watch shows: a compass dial and a map of points, friends and the
 * wearer. Both wrap inline SVG with page(), escape shown text with esc and quote names for
 * JavaScript with js. The compass draws in a -100..100 viewBox. The map turns latitude and
 * longitude into pixel offsets from a centre point at the given zoom. The map page defines
 * setLayer, setSatellite and recenter for the host to call, and it reports taps through
 * AndroidBridge.onPointTap.
 */
package app.mapscreen

import app.schedule.MapPoint
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

// Both pages are whole documents for loadDataWithBaseURL: inline CSS and SVG, nothing is fetched.

/** Escapes text for HTML content and quoted attributes, so names show exactly as written. */
private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

/** A quoted JS string literal. Anything but letters, digits and spaces becomes \uXXXX, so it is safe in an attribute too. */
private fun js(s: String) = s.map { if (it.isLetterOrDigit() || it == ' ') "$it" else "\\u" + it.code.toString(16).padStart(4, '0') }.joinToString("", "'", "'")

/**
 * The shared head sets the viewport and a base text style. The page's own CSS comes after it, so
 * its rules win over the base ones at equal specificity.
 */
private fun page(css: String, body: String) =
    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
    "<style>body{margin:0;height:100vh;overflow:hidden;font-family:sans-serif}text{text-anchor:middle;font-size:11px}$css</style></head><body>$body</body></html>"

/**
 * Name, distance, time and status sit at fixed heights on the dial. Accuracy is rounded, so 4.6
 * shows as "±5 m". The dot beside the time is green when connected and red when not.
 */
fun buildWatchFestivalHtml(bearing: Float, distance: String, name: String, time: String, friends: List<FriendLocation>, zoom: Float, accuracy: Float?, isConnected: Boolean, hasLocation: Boolean, statusMessage: String?, compassStyle: CompassStyle): String {
    // Background, ink, needle colour and needle outline per style. The dial spans -100..100.
    val (bg, ink, hand, shape) = when (compassStyle) {
        // The when covers every CompassStyle, and each branch gives the four values the line above
        // destructures.
        CompassStyle.NEON    -> listOf("#000", "#0ff", "#f0f", "M0-44L12 8L0 0L-12 8Z")
        CompassStyle.CLASSIC -> listOf("#f3ead3", "#222", "#b00", "M0-44L8 0L0 44L-8 0Z")
        CompassStyle.MINIMAL -> listOf("#000", "#fff", "#fff", "M0-44L3 0L-3 0Z")
    }
    // Without a fix, a label replaces the needle. The needle is turned about the dial centre by
    // the bearing, clockwise because SVG's y axis points down, and then raised 8 units.
    val needle = if (hasLocation) "<path d=\"$shape\" fill=\"$hand\" transform=\"translate(0 -8) rotate($bearing)\"/>"
        else "<text y=\"-4\" class=\"b\">No GPS fix</text>"
    // Friends sit on the rim at their own bearing, their names kept upright.
    val blips = friends.joinToString("") {
        // A radius of 84 sits inside the rim at 96. A bearing of 90 places the blip at (84, 0),
        // and 0 places it at (0, -84), since y grows downward.
        val a = Math.toRadians(it.bearing.toDouble())
        "<g transform=\"translate(${(84 * sin(a)).roundToInt()} ${(-84 * cos(a)).roundToInt()})\"><circle r=\"4\" fill=\"$hand\"/><text y=\"-6\" class=\"s\">${esc(it.name)}</text></g>"
    }
    return page(
        "body{background:$bg}svg{display:block;margin:auto;width:100vmin;height:100vmin}text{fill:$ink}.b{font-size:14px;font-weight:bold}.s{font-size:8px}",
        "<svg viewBox=\"-100 -100 200 200\"><circle r=\"96\" fill=\"none\" stroke=\"$ink\" stroke-width=\"2\"/>$blips$needle" +
        "<text y=\"-62\" class=\"b\">${esc(time)}</text><circle cx=\"30\" cy=\"-67\" r=\"3\" fill=\"${if (isConnected) "#0c0" else "#c00"}\"/>" +
        "<text y=\"48\" class=\"b\">${esc(name)}</text><text y=\"63\">${esc(distance)}${accuracy?.let { " ±${it.roundToInt()} m" } ?: ""}</text>" +
        (statusMessage?.let { "<text y=\"77\" class=\"s\">${esc(it)}</text>" } ?: "") + "</svg>"
    )
}

/**
 * A null list or null friends draws none of them. The wearer's dot is drawn only when both
 * coordinates are given.
 */
fun buildWatchMapHtml(listPoints: List<MapPoint>?, friends: List<FriendLocation>?, userLat: Double?, userLon: Double?, targetZoom: Float, targetPoint: MapPoint?): String {
    val pts = listPoints.orEmpty()
    val me = if (userLat != null && userLon != null) userLat to userLon else null
    // The view centres on the target point, else the wearer, else the middle of the points.
    val (cLat, cLon) = targetPoint?.let { it.latitude to it.longitude } ?: me
        ?: if (pts.isEmpty()) 0.0 to 0.0 else pts.map { it.latitude }.average() to pts.map { it.longitude }.average()
    // Web Mercator metres per CSS pixel; a degree of latitude is taken as 111320 m.
    val mpp = 156543.03392 * cos(Math.toRadians(cLat)) / 2.0.pow(targetZoom.toDouble())
    // Longitude is scaled by cos of the centre latitude to get an east distance, and y is the
    // centre latitude minus the point's latitude, so north is up. At zoom 17 on the equator mpp is
    // about 1.194, so a point 0.001° north lands near y = -93.
    fun xy(lat: Double, lon: Double) = listOf((lon - cLon) * cos(Math.toRadians(cLat)), cLat - lat).map { (it * 111320 / mpp).roundToInt() }
    fun at(lat: Double, lon: Double) = xy(lat, lon).let { (x, y) -> "transform=\"translate($x $y)\"" }
    // Each point gets class "p", plus "camp" for a CAMP category in any case, plus "t" when it
    // equals the target. Data class equality means an equal copy of the target also counts. A tap
    // passes the js-quoted name to the bridge.
    val points = pts.joinToString("") { p ->
        val cls = (if (p.category.equals("CAMP", true)) "p camp" else "p") + if (p == targetPoint) " t" else ""
        "<g class=\"$cls\" ${at(p.latitude, p.longitude)} onclick=\"AndroidBridge.onPointTap(${js(p.name)})\"><text>${categoryIcon(p.category)}</text><text y=\"14\">${esc(p.name)}</text></g>"
    }
    // Friends are placed by their own coordinates, not by the bearing field.
    val buddies = friends.orEmpty().joinToString("") {
        "<g ${at(it.latitude, it.longitude)}><circle r=\"4\" fill=\"#f0f\"/><text y=\"-7\">${esc(it.name)}</text></g>"
    }
    // recenter shifts the group by minus the wearer's offset, which puts the wearer at the screen
    // centre. With no wearer it returns to the view centre.
    val (ux, uy) = me?.let { xy(it.first, it.second) } ?: listOf(0, 0)
    // The 1×1 svg is fixed at the screen middle with overflow visible, so the group's origin is
    // the screen centre. setLayer turns layer 1 on only for i == 1, and every other value shows
    // layer 0.
    return page(
        // Layer 0 (no class) hides CAMP points, layer 1 shows only them.
        "body{background:#1a1a1a}body.sat{background:radial-gradient(#4d6138,#1e2a16)}svg{position:fixed;left:50%;top:50%;overflow:visible}" +
        "text{fill:#fff;paint-order:stroke;stroke:#000;stroke-width:2px}.t text{font-size:16px;font-weight:bold;fill:#ff0}" +
        "body:not(.l1) .camp,.l1 .p:not(.camp){display:none}",
        "<svg width=\"1\" height=\"1\"><g id=\"v\">$points$buddies" + (me?.let { "<circle r=\"6\" fill=\"#0af\" stroke=\"#fff\" ${at(it.first, it.second)}/>" } ?: "") +
        "</g></svg><script>var b=document.body;function setLayer(i){b.classList.toggle('l1',i==1)}function setSatellite(on){b.classList.toggle('sat',!!on)}" +
        "function recenter(){document.getElementById('v').setAttribute('transform','translate(${-ux} ${-uy})')}</script>"
    )
}
