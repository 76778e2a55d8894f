/*
 * Checks that the three copies of the age-badge and duration rules, in VodHome, VodMain and
 * Common, give the same answers at each boundary. Each expected map's keys are run through every
 * function. A difference in any one copy fails the whole comparison.
 */
package br.cdn.tv.br.stbnative.vod

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.utils.Common
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodRulesTest {
    // the banner of VodHome and VodMain and the details screen (Common) each map these
    private val badges = listOf<(String) -> Int>(VodHome()::getImageAgeRestriction, VodMain()::getImageAgeRestriction, Common::getImageAgeRestriction)
    private val durations = listOf<(String) -> String>(VodHome()::formatTime, VodMain()::formatTime, Common::formatTime)

    @Test
    fun ageBadgesChangeAtTheirBounds() {
        val expected = mapOf("9" to R.drawable.pg_l, "10" to R.drawable.pg_10, "11" to R.drawable.pg_10,
            "12" to R.drawable.pg_12, "14" to R.drawable.pg_14, "16" to R.drawable.pg_16, "17" to R.drawable.pg_16,
            "18" to R.drawable.pg_18)
        for (badge in badges) assertEquals(expected, expected.keys.associateWith(badge))
    }

    @Test
    fun durationsShowHoursAndWholeMinutes() {
        // Durations are in seconds. For example, 5430 is 1 h 30 min 30 s and shows as 1h30min:
        // leftover seconds are dropped, zero minutes are left out (3600 gives 1h), and anything
        // under a minute gives an empty string.
        val expected = mapOf("59" to "", "60" to "1min", "3600" to "1h", "3659" to "1h", "5430" to "1h30min")
        for (duration in durations) assertEquals(expected, expected.keys.associateWith(duration))
    }
}
