/*
 * What the tests and the start share: the stand-in server of stubs/, the app started as the
 * launcher starts it under Robolectric, and the main looper run while its loads finish.
 */
package com.lanlero.campaign.supporter

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.Socket
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Application get() = RuntimeEnvironment.getApplication()

/** The stand-in server, one process for the whole JVM, which Robolectric's sandboxes share. */
object Stub {
    private const val KEY = "campaign.stub"
    val port get() = URL(app.getString(R.string.configured_api_url)).port

    fun up() {
        if ((System.getProperties()[KEY] as Process?)?.isAlive == true) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/CampaignServer.java", "$port").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/stub.log"))).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        System.getProperties()[KEY] = process
        repeat(600) {
            if (runCatching { Socket("localhost", port).close() }.isSuccess) return
            check(process.isAlive) { "The stub did not start: see target/stub.log" }
            Thread.sleep(100)
        }
        error("The stub did not answer: see target/stub.log")
    }

    fun down() {
        (System.getProperties().remove(KEY) as Process?)?.run { destroy(); waitFor() }
    }
}

/** Starts the activity that the launcher's intent names, with a saved campaign [code] if given. */
fun launch(code: String? = null): ActivityController<Activity> {
    if (code != null) ProjectsApi(app).code = code
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activity, intent).setup()
}

/** Runs the main looper's tasks one at a time until [done], while background work goes on. */
fun until(done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(3000) {
        if (done()) return
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
    }
    throw AssertionError("Timed out")
}

fun View.all(): Sequence<View> = sequence {
    yield(this@all)
    if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
}

/** The texts that the screen shows, top to bottom. */
fun Activity.texts(): List<String> = window.decorView.texts()

fun View.texts(): List<String> = all().filterIsInstance<TextView>()
    .sortedBy { IntArray(2).also(it::getLocationOnScreen)[1] }
    .map { "${it.text.ifEmpty { it.hint ?: "" }}" }.filter { it.isNotEmpty() }.toList()

/** Taps the view that shows [text], where it or a view around it takes the tap. */
fun Activity.tap(text: String) {
    var view: View = window.decorView.all().filterIsInstance<TextView>().first { it.text.toString() == text }
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
}
