package com.lanlero.campaign.common

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.ProgressBar
import com.lanlero.campaign.supporter.ProjectsApi
import com.lanlero.campaign.supporter.SupporterActivity
import com.lanlero.campaign.supporter.Stub
import com.lanlero.campaign.supporter.all
import com.lanlero.campaign.supporter.app
import com.lanlero.campaign.supporter.launch
import com.lanlero.campaign.supporter.until
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdaterTest.RecordingSession::class])
class UpdaterTest {
    /** The installer's session as a host would hold it: it keeps the bytes written and the receiver committed. */
    @Implements(PackageInstaller.Session::class)
    class RecordingSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

        @Implementation
        override fun commit(statusReceiver: IntentSender) { committed = statusReceiver }

        companion object {
            val written = ByteArrayOutputStream()
            var committed: IntentSender? = null
        }
    }

    @Before
    fun setUp() {
        Stub.up()
        RecordingSession.written.reset()
        RecordingSession.committed = null
        Updater.baseUrl = { ProjectsApi(app).base }
        Updater.latestPath = "supporter/latest.json"
        while (!Updater.due()) ShadowSystemClock.advanceBy(Duration.ofHours(1))
    }

    private fun dialog(title: String) =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { "${shadowOf(it).title}" == title }

    private fun answer(status: Int, confirm: Intent? = null) = RecordingSession.committed!!.sendIntent(
        app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm), null, null,
    )

    @Test
    fun `a newer release is offered, downloaded, handed to the installer, and its answer shown`() {
        launch()
        until { dialog("Update available") != null }
        val offer = dialog("Update available")!!
        assertEquals("A new version is ready.\n\nPhotos load faster, and older projects page in.", "${shadowOf(offer).message}")
        assertEquals("Later", offer.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { dialog("Downloading…") != null }
        val bar = dialog("Downloading…")!!.window!!.decorView.all().filterIsInstance<ProgressBar>().single()
        until { RecordingSession.committed != null && bar.progress == 100 }
        assertArrayEquals(File("stubs/files/supporter/supporter-2.apk").readBytes(), RecordingSession.written.toByteArray())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        until { shadowOf(app).peekNextStartedActivity()?.action == confirm.action }
        answer(PackageInstaller.STATUS_FAILURE_ABORTED)
        until { ShadowToast.getTextOfLatestToast() == "Update cancelled. You can update later." }
    }

    @Test
    fun `a required release can't be put off, and no check is made before one is due`() {
        val controller = Robolectric.buildActivity(SupporterActivity::class.java).create()
        Updater.latestPath = "supporter/required.json"
        controller.start().resume()
        until { dialog("Update available") != null }
        val offer = dialog("Update available")!!
        assertFalse(offer.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
        assertFalse(shadowOf(offer).isCancelable)

        offer.dismiss()
        val shown = ShadowDialog.getShownDialogs().size
        launch()
        Thread.sleep(1000)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun `a release counts only above the installed version, checks fall due after hours, and a refused download says so`() {
        assertEquals(2, Updater.check(app)?.versionCode)
        assertFalse(Updater.due())
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 2
        assertNull(Updater.check(app))
        ShadowSystemClock.advanceBy(Duration.ofHours(6))
        assertTrue(Updater.due())

        val refused = assertThrows(IOException::class.java) {
            Updater.download(app, AppRelease(3, "/supporter/supporter-3.apk", "", false)) {}
        }
        assertEquals("The update server answered with error 404.", refused.message)
    }

    @Test
    fun `the receiver keeps quiet on success, and says why an update did not happen`() {
        val receiver = UpdateResultReceiver()
        fun receive(status: Int?, action: String = "${app.packageName}.UPDATE_RESULT", message: String? = null) =
            receiver.onReceive(app, Intent(action).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .apply { if (status != null) putExtra(PackageInstaller.EXTRA_STATUS, status) })
        receive(PackageInstaller.STATUS_FAILURE, action = "other.UPDATE_RESULT")
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION)
        receive(PackageInstaller.STATUS_SUCCESS)
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        receive(PackageInstaller.STATUS_FAILURE, message = "INSTALL_FAILED_VERSION_DOWNGRADE")
        assertEquals("Update failed: INSTALL_FAILED_VERSION_DOWNGRADE", ShadowToast.getTextOfLatestToast())
        receive(null)
        assertEquals("Update failed: unknown error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `a photo is scaled down toward the width, and one that fails to load leaves the view`() {
        val scope = CoroutineScope(Job() + Dispatchers.Main)
        val photo = ImageView(app)
        val missing = ImageView(app)
        Images.load(scope, photo, "${Updater.baseUrl()}/photos/road.png", 100)
        Images.load(scope, missing, "${Updater.baseUrl()}/photos/none.png", 0)
        until { scope.coroutineContext[Job]!!.children.none() }
        assertEquals(160, (photo.drawable as BitmapDrawable).bitmap.width)
        assertNull(missing.drawable)
    }
}
