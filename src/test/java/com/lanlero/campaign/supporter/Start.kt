package com.lanlero.campaign.supporter

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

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
            // The activity's views, then those of any dialog open over them.
            val now = activity.texts() + ShadowDialog.getShownDialogs().filter { it.isShowing }
                .flatMap { listOf("") + it.window!!.decorView.texts() }
            unchanged = if (now == shown) unchanged + 1 else 0
            shown = now
            unchanged == 150
        }
        println(shown.joinToString("\n", "\n--- the screen ---\n", "\n------------------"))
    }
}
