package com.lanlero.campaign.supporter

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not part of the test run (`mvn -q test -Dtest=Start`): runs the app under
 * Robolectric as the launcher would, lets its loads settle and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch().get()
        var shown = emptyList<String>()
        var unchanged = 0
        until {
            val now = activity.texts()
            unchanged = if (now == shown) unchanged + 1 else 0
            shown = now
            unchanged == 50
        }
        println(shown.joinToString("\n", "\n--- the screen ---\n", "\n------------------"))
    }
}
