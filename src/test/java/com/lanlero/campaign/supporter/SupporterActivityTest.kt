package com.lanlero.campaign.supporter

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import com.lanlero.campaign.common.Updater
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SupporterActivityTest {
    @Before
    fun stub() = Stub.up()

    private fun Activity.field() = window.decorView.all().filterIsInstance<EditText>().first()

    private fun Activity.enter(code: String) {
        field().setText(code)
        tap("Continue")
    }

    private fun Activity.images(description: String) =
        window.decorView.all().filterIsInstance<ImageView>().filter { "${it.contentDescription}".startsWith(description) }.toList()

    private fun feed(code: String) = launch(code).get().also { a -> until { "30 projects" in a.texts() } }

    private fun Activity.changeCampaign() {
        tap("Change campaign")
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .single { "${shadowOf(it).title}" == "Change campaign?" }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { "Campaign code" in texts() }
    }

    @Test
    fun `with no code saved the app starts on the code prompt`() {
        val texts = launch().get().texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Campaign code", "Continue")))
    }

    @Test
    fun `a code is checked for form, looked up, saved, and its feed loads under a spinner`() {
        val activity = launch().get()
        activity.enter("no")
        assertEquals("Check the code", activity.field().error)
        activity.enter("no-such-code")
        until { "No campaign has the code NO-SUCH-CODE." in activity.texts() }
        assertTrue("Campaign code" in activity.texts())
        activity.enter("hill-county")
        until { activity.window.decorView.all().any { it is ProgressBar && it.isShown } }
        assertFalse(activity.texts().any { it.startsWith("Could not load") })
        until { "30 projects" in activity.texts() }
        assertEquals("HILL-COUNTY", ProjectsApi(app).code)
    }

    @Test
    fun `the feed shows the campaign, its count and a card per project with its photo`() {
        val activity = feed("HILL-COUNTY")
        val texts = activity.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("HILL COUNTY CAMPAIGN", "2 photos", "Borehole in Riverside",
            "Riverside  ·  28 November 2026", "Finished and handed over to the community.")))
        // This project's description only repeats its title.
        assertEquals(1, texts.count { it == "Market stalls in Eastgate" })
        val photo = activity.images("Borehole in Riverside").single()
        until { photo.drawable != null }

        val empty = launch("QUIET-WARD").get()
        until { "No projects yet" in empty.texts() }
        assertTrue("0 projects" in empty.texts())
    }

    @Test
    fun `offline the saved feed stays, marked as the saved copy, until Refresh reloads`() {
        feed("HILL-COUNTY")
        Stub.down()
        val activity = try {
            launch().get().also {
                assertTrue(it.texts().any { text -> text.startsWith("30 projects") })
                until { "30 projects · offline, showing saved copy" in it.texts() }
            }
        } finally {
            Stub.up()
        }
        activity.tap("Refresh")
        until { "30 projects" in activity.texts() }
    }

    @Test
    fun `with nothing saved a failed load says so, and a rejected code brings the prompt back`() {
        Stub.down()
        try {
            val activity = launch("HILL-COUNTY").get()
            until { activity.texts().any { it.startsWith("Could not load projects.") } }
        } finally {
            Stub.up()
        }
        val activity = launch("GONE-CAMPAIGN").get()
        until { "No campaign has the code GONE-CAMPAIGN." in activity.texts() }
        assertTrue("Campaign code" in activity.texts())
        assertEquals("", ProjectsApi(app).code)
    }

    @Test
    fun `older projects are appended without the ones already listed`() {
        val activity = feed("HILL-COUNTY")
        activity.tap("Show older projects")
        until { "34 projects" in activity.texts() }
        val texts = activity.texts()
        assertEquals(1, texts.count { it == "Footbridge in Hilltop" })
        assertTrue("Health post in Palm Grove" in texts)
        assertFalse("Show older projects" in texts)
    }

    @Test
    fun `a project's page shows its photos, opens its post, shares it and goes back`() {
        val activity = feed("HILL-COUNTY")
        activity.tap("Borehole in Riverside")
        val photos = activity.images("Borehole in Riverside, photo")
        assertEquals(2, photos.size)
        until { photos.all { it.drawable != null } }
        assertTrue(activity.texts().containsAll(listOf("Riverside  ·  28 November 2026", "Finished and handed over to the community.")))
        activity.tap("See on Facebook")
        assertEquals("https://facebook.example/p/34", shadowOf(activity).nextStartedActivity.dataString)
        activity.tap("Share")
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Borehole in Riverside\nRiverside · 28 November 2026\nhttps://facebook.example/p/34",
            share.getStringExtra(Intent.EXTRA_TEXT))
        activity.onBackPressed()
        assertTrue("30 projects" in activity.texts())

        activity.tap("Health post in Mill Lane")
        assertFalse(activity.texts().any { it.startsWith("See on") })
        activity.tap("‹  All projects")
        assertTrue("30 projects" in activity.texts())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `changing campaign clears the code and the saved feed`() {
        val activity = feed("HILL-COUNTY")
        activity.changeCampaign()
        assertEquals("", ProjectsApi(app).code)
        assertNull(ProjectsApi(app).cached())
    }

    @Test
    fun `a code entered while the old campaign's load is pending gets its own feed`() {
        Stub.down()
        val loads = if (Updater.due()) 2 else 1
        // A server that answers no one holds the start's load (and update check) open.
        lateinit var activity: Activity
        val held = ServerSocket(Stub.port, 50, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 10_000
            activity = launch("HILL-COUNTY").get()
            List(loads) { server.accept() }
        }
        Stub.up()
        activity.changeCampaign()
        activity.enter("QUIET-WARD")
        until { "Development projects" in activity.texts() }
        held.forEach { it.close() }
        until { activity.texts().any { it == "No projects yet" || it.startsWith("Could not load") } }
        assertTrue(activity.texts().toString(), "No projects yet" in activity.texts())
    }

    @Test
    fun `the attribution row opens the website`() {
        val activity = launch().get()
        activity.tap("by Acme Apps · acme-apps.example")
        assertEquals("https://acme-apps.example", shadowOf(activity).nextStartedActivity.dataString)
    }
}
