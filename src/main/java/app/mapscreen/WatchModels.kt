/*
 * Value types that MainActivity and the page builders pass around: hive members, hive alerts and
 * compass looks.
 */
package app.mapscreen

/** A hive member as the watch shows it: distance and bearing are worked out from the wearer's fix. */
data class FriendLocation(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val distance: String,
    val batteryLevel: Int,
    val bearing: Float
)

/** A message from the hive, shown full screen until tapped. */
data class WatchAlert(val message: String)

/** The looks of the compass page, one settings button each. */
enum class CompassStyle(val label: String) {
    /**
     * Styles are stored in preferences by constant name, so renaming a constant makes
     * MainActivity's valueOf throw for a stored value.
     */
    NEON("Neon"),
    CLASSIC("Classic"),
    MINIMAL("Minimal")
}
