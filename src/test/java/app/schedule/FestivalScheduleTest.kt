/*
 * Checks FestivalSchedule's time parsing, its day lookup, and that every scheduled stage has
 * coordinates.
 */
package app.schedule

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FestivalScheduleTest {
    @Test fun parsesTimesOnTheFestivalNightClock() {
        // Times before 06:00 count past midnight, so "00:10" is 24·60 + 10 = 1450. "2210" must
        // give 0, and "xx:30" must give 1470.
        mapOf("22:10" to 1330, "00:10" to 1450, "06:00" to 360, "05:59" to 1799, "2210" to 0, "xx:30" to 1470)
            .forEach { (t, m) -> assertEquals(t, m, FestivalSchedule.parseTimeToMinutes(t)) }
    }

    @Test fun unknownDayFallsBackToFriday() {
        assertEquals(FestivalSchedule.schedule["Friday"], FestivalSchedule.getPerformances("friday"))
    }

    @Test fun everyStageHasCoordinates() {
        // MainActivity looks stages up with getValue, so every stage in the schedule must be a key
        // of stageLocations.
        FestivalSchedule.schedule.values.flatten().forEach { (stage, _) -> assertTrue(stage, stage in FestivalSchedule.stageLocations) }
    }
}
