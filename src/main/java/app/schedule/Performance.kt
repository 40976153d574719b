package app.schedule

/** One set in the lineup; [day] repeats the day name that the set is filed under. */
data class Performance(val group: String, val time: String, val endTime: String, val day: String)

/** A place on the festival grounds; [category] picks its icon (e.g. "FEST", "CAMP", "FOOD"). */
data class MapPoint(val name: String, val category: String, val latitude: Double, val longitude: Double)

/** The entry whose points the list shows; its name is the list's title. */
data class TocEntry(val name: String)
