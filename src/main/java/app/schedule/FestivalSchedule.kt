/*
 * Holds a fixed, in-memory festival lineup: an ordered list of day names, a map from stage name to
 * a latitude/longitude pair, and a nested table from day to an ordered list of stages, each with
 * its performances, all built from literals. currentDayName turns the device's current weekday
 * into one of the table's day keys, and getPerformances looks a day key up, so a caller can pass
 * the first result straight into the second. parseTimeToMinutes turns the "HH:mm" strings given as
 * the second and third Performance arguments into minute counts in which early-morning hours come
 * after late-evening ones, so the sets of one festival night can be sorted or compared. Every
 * property is a read-only val, so callers share the same values and there is no call order to keep
 * beyond Kotlin's own initialisation.
 */
package app.schedule

import java.util.Calendar

/**
 * Being a Kotlin object, the lists and maps below are built once, when any member is first
 * accessed, and every caller then sees the same instances.
 */
object FestivalSchedule {

    /**
     * The order runs Thursday to Sunday, and each name is spelled exactly as a key of schedule and
     * as a value returned by currentDayName, so any of them can be used for lookups without
     * conversion.
     */
    val festivalDays = listOf("Thursday", "Friday", "Saturday", "Sunday")

    // Stage name → (latitude, longitude)
    val stageLocations: Map<String, Pair<Double, Double>> = mapOf(
        "Prehistoric Stage" to Pair(39.932454, -82.406981),
        "Wompy Woods"        to Pair(39.936653, -82.411629),
        "The Crater"         to Pair(39.935102, -82.408711),
        "Subsidia"           to Pair(39.933391, -82.409384),
        "Forest Stage"       to Pair(39.931812, -82.413155),
        "Raptor Alley"       to Pair(39.934241, -82.412433),
        "Asteroid"           to Pair(39.936012, -82.407221)
    )

    // ─────────────────────────────────────────────────────────────────────────
    // DAY → STAGE → PERFORMANCES
    // ─────────────────────────────────────────────────────────────────────────
    val schedule: Map<String, List<Pair<String, List<Performance>>>> = mapOf(

        // ═══════════════════════════════════════════════════════════════════
        // THURSDAY
        // ═══════════════════════════════════════════════════════════════════
        "Thursday" to listOf(

            "Prehistoric Stage" to listOf(
                Performance("MEGA B2B2B2B PRE-PARTY", "20:00", "23:00", "Thursday")
            ),

            "The Crater" to listOf(
                Performance("FRESH MEAT: KEEB",  "13:00", "14:00", "Thursday"),
                Performance("DEADCROW",           "14:00", "15:00", "Thursday"),
                Performance("OTSUKARE",           "15:00", "16:00", "Thursday"),
                Performance("MACHAKI",            "16:00", "17:00", "Thursday"),
                Performance("RZRKT",              "17:00", "18:00", "Thursday"),
                Performance("FUNTCASE",           "18:00", "19:30", "Thursday"),
                Performance("LABEL TAKEOVER",     "20:00", "23:00", "Thursday")
            )
        ),

        // ═══════════════════════════════════════════════════════════════════
        // FRIDAY
        // ═══════════════════════════════════════════════════════════════════
        "Friday" to listOf(

            "Prehistoric Stage" to listOf(
                Performance("TYNAN",                   "14:00", "15:00", "Friday"),
                Performance("SETH DAVID",              "15:00", "16:00", "Friday"),
                Performance("JKYL & HYDE",             "16:00", "17:00", "Friday"),
                Performance("RAVENSCOON",              "17:00", "18:00", "Friday"),
                Performance("INFEKT B2B SAMPLIFIRE",   "18:00", "19:00", "Friday"),
                Performance("HOL!",                    "19:00", "20:00", "Friday"),
                Performance("SULLIVAN KING B2B RAY VOLPE", "20:00", "21:00", "Friday"),
                Performance("LEVITY",                  "21:00", "22:10", "Friday"),
                Performance("EXCISION (2 HOUR SET)",   "22:10", "00:10", "Friday")
            ),

            "Wompy Woods" to listOf(
                Performance("PAPER SKIES",       "14:30", "15:30", "Friday"),
                Performance("VKTM",              "15:30", "16:30", "Friday"),
                Performance("BENDA",             "16:30", "17:30", "Friday"),
                Performance("DRINKURWATER",      "17:30", "18:30", "Friday"),
                Performance("DION TIMMER",       "18:30", "19:30", "Friday"),
                Performance("WOOLI (SUNSET SET)","19:30", "20:30", "Friday"),
                Performance("LIQUID STRANGER",   "20:30", "21:30", "Friday"),
                Performance("NGHTMRE",           "21:30", "22:45", "Friday"),
                Performance("THE RESISTANCE",    "22:45", "00:15", "Friday"),
                Performance("SIPPY",             "00:15", "01:10", "Friday"),
                Performance("YOOKIE",            "01:10", "02:05", "Friday"),
                Performance("RIOT",              "02:05", "03:00", "Friday"),
                Performance("OLIVERSE",          "03:00", "04:00", "Friday")
            ),

            "The Crater" to listOf(
                Performance("SHANK AARON",       "14:00", "15:15", "Friday"),
                Performance("CRIZZLY",           "15:15", "16:25", "Friday"),
                Performance("BADKLAAT",          "16:25", "17:30", "Friday"),
                Performance("THE FRIM",          "17:30", "18:35", "Friday"),
                Performance("BEAR GRILLZ",       "18:35", "19:40", "Friday"),
                Performance("DOCTOR P",          "19:40", "20:45", "Friday"),
                Performance("BORGORE",           "20:45", "21:50", "Friday"),
                Performance("DIRTYSNATCHA",      "21:50", "22:55", "Friday"),
                Performance("THE WIDDLER",       "22:55", "00:00", "Friday"),
                Performance("SECRET TAKEOVER",   "00:00", "02:00", "Friday")
            ),

            "Subsidia" to listOf(
                Performance("AlienPark",     "16:00", "17:15", "Friday"),
                Performance("Louiejayxx",    "17:15", "18:30", "Friday"),
                Performance("GorillaT",      "18:30", "19:45", "Friday"),
                Performance("Drinkurwater",  "19:45", "21:00", "Friday"),
                Performance("Benda",         "21:00", "22:15", "Friday"),
                Performance("Samplifire",    "22:15", "23:30", "Friday"),
                Performance("FuntCase",      "23:30", "01:00", "Friday")
            ),

            "Forest Stage" to listOf(
                Performance("Tape B",         "18:00", "19:15", "Friday"),
                Performance("Of The Trees",   "19:15", "20:30", "Friday"),
                Performance("Mersiv",         "20:30", "21:45", "Friday"),
                Performance("LSDREAM",        "21:45", "23:00", "Friday"),
                Performance("CloZee",         "23:00", "00:30", "Friday")
            ),

            "Raptor Alley" to listOf(
                Performance("Chibs",     "18:00", "19:15", "Friday"),
                Performance("Automhate", "19:15", "20:30", "Friday"),
                Performance("Stuca",     "20:30", "21:45", "Friday"),
                Performance("Versa",     "21:45", "23:00", "Friday"),
                Performance("Perry Wayne","23:00","00:15", "Friday")
            )
        ),

        // ═══════════════════════════════════════════════════════════════════
        // SATURDAY
        // ═══════════════════════════════════════════════════════════════════
        "Saturday" to listOf(

            "Prehistoric Stage" to listOf(
                Performance("NEOTEK",             "14:00", "15:00", "Saturday"),
                Performance("CAPOCHINO",          "15:00", "16:00", "Saturday"),
                Performance("HEYZ",               "16:00", "16:55", "Saturday"),
                Performance("EFFIN",              "16:55", "17:50", "Saturday"),
                Performance("JESSICA AUDIFFRED",  "17:50", "18:50", "Saturday"),
                Performance("FLUX PAVILION",      "18:50", "19:50", "Saturday"),
                Performance("ZOMBOY",             "19:50", "20:50", "Saturday"),
                Performance("KAI WACHI",          "20:50", "21:50", "Saturday"),
                Performance("SLANDER",            "21:50", "22:50", "Saturday"),
                Performance("ILLENIUM",           "22:50", "00:00", "Saturday")
            ),

            "Wompy Woods" to listOf(
                Performance("ALLTHE REASON",      "14:30", "15:30", "Saturday"),
                Performance("HVDES",             "15:30", "16:30", "Saturday"),
                Performance("BIG FLORIDA",       "16:30", "17:30", "Saturday"),
                Performance("PHASEONE",          "17:30", "18:30", "Saturday"),
                Performance("GHENGAR",           "18:30", "19:30", "Saturday"),
                Performance("SEVEN LIONS (SUNSET SET)", "19:30", "20:30", "Saturday"),
                Performance("ZINGARA",           "20:30", "21:30", "Saturday"),
                Performance("GANJA WHITE NIGHT", "21:30", "22:45", "Saturday"),
                Performance("SUBTRONICS B2B LEVEL UP", "22:45", "00:15", "Saturday"),
                Performance("IVORY",             "00:15", "01:10", "Saturday"),
                Performance("SPACE WIZARD",      "01:10", "02:05", "Saturday"),
                Performance("TISOKI",            "02:05", "03:00", "Saturday"),
                Performance("BRAINRACK",         "03:00", "04:00", "Saturday")
            ),

            "The Crater" to listOf(
                Performance("AUSTIN NIXON",  "14:00", "15:00", "Saturday"),
                Performance("CANABLISS",     "15:00", "16:00", "Saturday"),
                Performance("SIPPY",         "16:00", "17:00", "Saturday"),
                Performance("KROMUH",        "17:00", "18:00", "Saturday"),
                Performance("TRUTH",         "18:00", "19:15", "Saturday"),
                Performance("CASPA B2B RUSKO","19:15", "20:30", "Saturday"),
                Performance("HAMDI",         "20:30", "21:45", "Saturday"),
                Performance("SKREAM",        "21:45", "23:00", "Saturday"),
                Performance("DISCIPLE TAKEOVER","23:00","01:00","Saturday")
            ),

            "Subsidia" to listOf(
                Performance("Yookie",      "18:00", "19:15", "Saturday"),
                Performance("Layz",        "19:15", "20:30", "Saturday"),
                Performance("LEVEL UP",    "20:30", "21:45", "Saturday"),
                Performance("Ray Volpe",   "21:45", "23:00", "Saturday"),
                Performance("Lucii",       "23:00", "00:15", "Saturday")
            ),

            "Forest Stage" to listOf(
                Performance("INZO",          "18:00", "19:15", "Saturday"),
                Performance("Daily Bread",   "19:15", "20:30", "Saturday"),
                Performance("Manic Focus",   "20:30", "21:45", "Saturday"),
                Performance("Koan Sound",    "21:45", "23:00", "Saturday")
            ),

            "Raptor Alley" to listOf(
                Performance("DR. USHUU",  "18:00", "19:15", "Saturday"),
                Performance("Cyclops",    "19:15", "20:30", "Saturday"),
                Performance("Hukae",      "20:30", "21:45", "Saturday"),
                Performance("Bommer",     "21:45", "23:00", "Saturday")
            )
        ),

        // ═══════════════════════════════════════════════════════════════════
        // SUNDAY
        // ═══════════════════════════════════════════════════════════════════
        "Sunday" to listOf(

            "Prehistoric Stage" to listOf(
                Performance("USAYBFLOW",           "14:00", "14:55", "Sunday"),
                Performance("MAD DUBZ",            "14:55", "15:50", "Sunday"),
                Performance("AVELLO",              "15:50", "16:45", "Sunday"),
                Performance("GRABBITZ",            "16:45", "17:40", "Sunday"),
                Performance("KOMPANY",             "17:40", "18:35", "Sunday"),
                Performance("SURPRISE GUEST",      "18:35", "19:30", "Sunday"),
                Performance("ATLIENS (SUNSET SET)","19:30", "20:30", "Sunday"),
                Performance("ALLDAT CRANKDAT B2B ALLEYCVT","20:30","21:40","Sunday"),
                Performance("EXCISION B2B SPACE LACES",   "21:40","23:00","Sunday"),
                Performance("2026 CLOSING CEREMONY",       "23:00","23:15","Sunday")
            ),

            "Wompy Woods" to listOf(
                Performance("DREAM TAKERS",          "15:00", "16:00", "Sunday"),
                Performance("WONKYWILLA",           "16:00", "17:00", "Sunday"),
                Performance("KNOW GOOD",            "17:00", "18:00", "Sunday"),
                Performance("EPTIC B2B LYNY",       "18:00", "19:00", "Sunday"),
                Performance("EXCISION (DETOX SET)", "19:00", "19:50", "Sunday"),
                Performance("ADVENTURE CLUB (THROWBACK SET)", "19:50", "20:50", "Sunday"),
                Performance("VIRTUAL RIOT",         "20:50", "21:45", "Sunday"),
                Performance("BOOGIE T",             "21:45", "23:00", "Sunday"),
                Performance("ARMNHMR",             "23:15", "00:10", "Sunday"),
                Performance("HALIENE",             "00:10", "01:05", "Sunday"),
                Performance("CRYSTAL SKIES",       "01:05", "02:00", "Sunday"),
                Performance("YETEP",               "02:00", "03:00", "Sunday")
            ),

            "The Crater" to listOf(
                Performance("NOTIXZ",        "14:00", "15:00", "Sunday"),
                Performance("RAKET",         "15:00", "16:00", "Sunday"),
                Performance("KAYOH",         "16:00", "17:00", "Sunday"),
                Performance("DEATHPACT",     "17:00", "18:15", "Sunday"),
                Performance("SVDDEN DEATH",  "18:15", "19:30", "Sunday"),
                Performance("MARAUDA",        "19:30", "20:45", "Sunday"),
                Performance("TAPE B",         "20:45", "22:00", "Sunday"),
                Performance("CRATER FINALE B2B","22:00","23:30","Sunday")
            ),

            "Subsidia" to listOf(
                Performance("G-Rex",     "18:00", "19:15", "Sunday"),
                Performance("SubDocta",  "19:15", "20:30", "Sunday"),
                Performance("Codd Dubz", "20:30", "21:45", "Sunday"),
                Performance("Infekt",    "21:45", "23:00", "Sunday")
            ),

            "Forest Stage" to listOf(
                Performance("Superave",           "18:00", "19:15", "Sunday"),
                Performance("A Hundred Drums",    "19:15", "20:30", "Sunday"),
                Performance("Eazybaked",          "20:30", "21:45", "Sunday"),
                Performance("Barclay Crenshaw",   "21:45", "23:00", "Sunday")
            ),

            "Raptor Alley" to listOf(
                Performance("Chibs",    "18:00", "19:15", "Sunday"),
                Performance("Versa",    "19:15", "20:30", "Sunday"),
                Performance("Decimate", "20:30", "21:45", "Sunday"),
                Performance("Vastive",  "21:45", "23:00", "Sunday")
            )
        )
    )

    /**
     * Reads the weekday from the system calendar at call time, so two calls either side of
     * midnight can return different days; the result is always one of the four keys of schedule.
     */
    fun currentDayName(): String {
        // Calendar.getInstance() uses the default time zone and locale of the device, so the
        // weekday follows the device clock and not the venue's local time.
        val cal = Calendar.getInstance()
        // The branches match on named Calendar constants, so their order does not matter; Monday,
        // Tuesday and Wednesday reach the else branch and get "Friday", the same day
        // getPerformances falls back to, so outside the festival days both methods land on
        // Friday's lineup.
        return when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.THURSDAY -> "Thursday"
            Calendar.FRIDAY   -> "Friday"
            Calendar.SATURDAY -> "Saturday"
            Calendar.SUNDAY   -> "Sunday"
            else              -> "Friday"
        }
    }

    /**
     * Returns stage and performance pairs in the order they are written in schedule, such as
     * Prehistoric Stage before Wompy Woods. A list of pairs is used rather than a nested map, and
     * that is what keeps this order. Stages with no sets that day are simply absent: Thursday
     * yields only two pairs, Prehistoric Stage and The Crater.
     */
    fun getPerformances(day: String): List<Pair<String, List<Performance>>> {
        // Keys match case-sensitively, so "friday", "Monday" or "" all miss and get Friday's list
        // instead of an empty one. The final emptyList() is reached only if "Friday" itself were
        // missing from schedule, which the literal map above never is.
        return schedule[day] ?: schedule["Friday"] ?: emptyList()
    }

    /**
     * Minutes are counted from midnight of the festival day, and any hour below 6 counts as
     * belonging to the night before. For example, "22:10" gives 22*60+10 = 1330, while "00:10"
     * gives 24*60+0*60+10 = 1450, so a set ending after midnight still ends after it starts.
     * "03:00" gives 1440+180 = 1620, and "06:00" gives 360, the first hour treated as the same
     * day. The returned range therefore runs from 360 up to 1799 for well-formed times.
     */
    fun parseTimeToMinutes(timeStr: String): Int {
        // trim() drops surrounding spaces, so " 14:30 " parses the same as "14:30". A value with
        // seconds such as "14:30:00" splits into three parts, and only the first two are read, so
        // the seconds are ignored.
        val parts = timeStr.trim().split(":")
        // An input with no colon, such as "" or "1430", returns 0. This is the same value h = 0, m
        // = 0 would give without the shift, yet it sorts before every parsed time, because a real
        // "00:00" comes back as 1440.
        if (parts.size < 2) return 0
        // A non-numeric hour becomes 0 instead of throwing, and then takes the after-midnight
        // branch. For example, "xx:30" gives 1440+0+30 = 1470. There is no range check either:
        // "-1:00" passes h < 6 and gives 1440-60 = 1380.
        val h = parts[0].toIntOrNull() ?: 0
        // Minutes are used as parsed, without a 0–59 check, so "10:75" gives 600+75 = 675, the
        // same as "11:15". A non-numeric minute part becomes 0, so "14:ab" gives 840.
        val m = parts[1].toIntOrNull() ?: 0
        // Hours before 6am count as after-midnight sets of the previous day,
        // so they are shifted past 24:00 to sort after 11pm times
        return if (h < 6) (24 * 60 + h * 60 + m) else (h * 60 + m)
    }
}
