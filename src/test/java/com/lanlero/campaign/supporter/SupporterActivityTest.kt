package com.lanlero.campaign.supporter

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupporterActivityTest {
    @Test
    fun `with no code saved the app starts on the code prompt`() {
        val texts = launch().get().texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Campaign code", "Continue")))
    }
}
