/*
 * Runs the supporter screens, building every view in code: a campaign-code prompt, a feed of
 * project cards and a detail view for one project. Each screen is rebuilt from blank through
 * screen(), filled from the mutable fields feed, loading, offline and showing. Network calls go
 * through lifecycleScope on Dispatchers.IO, and their results are applied back on the main thread,
 * after which the current screen is redrawn. The field showing decides what Back does and whether
 * a finished load may redraw the feed. On each resume the activity may also offer an app update,
 * then download and install it.
 */
package com.lanlero.campaign.supporter

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.lanlero.campaign.common.AppRelease
import com.lanlero.campaign.common.Images
import com.lanlero.campaign.common.Ui
import com.lanlero.campaign.common.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a campaign's development projects, chosen by a campaign code. The last
 * feed is kept so it can be shown while offline.
 */
class SupporterActivity : ComponentActivity() {

    /**
     * Both are lazy, so they are made on first use from onCreate onward, not while the activity
     * object is being constructed.
     */
    private val api by lazy { ProjectsApi(this) }
    private val ui by lazy { Ui(this) }

    /**
     * A null feed means nothing is loaded yet. refresh and loadMore replace it, and showFeed reads
     * it.
     */
    private var feed: Feed? = null
    /**
     * Keeps refresh from starting a second load while one runs. With no feed, it also chooses
     * between the spinner and the error text in showFeed.
     */
    private var loading = false
    /**
     * The job of the running refresh, kept so "Change campaign" can cancel it.
     */
    private var load: Job? = null
    /**
     * True after the last refresh failed and false after one succeeded. It only changes the
     * wording and colour of the count line.
     */
    private var offline = false
    /**
     * The project on the detail screen, or null on the feed. Back and finished background loads
     * check it so they don't replace the detail screen.
     */
    private var showing: Project? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A lambda, so Updater reads api.base when it needs it. Set here so it is in place before
        // onResume calls checkForUpdate.
        Updater.baseUrl = { api.base }
        Updater.latestPath = "supporter/latest.json"

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back from the detail screen returns to the feed, and from anywhere else it
                // closes the activity. The callback is always enabled.
                if (showing != null) { showing = null; showFeed() } else finish()
            }
        })

        // refresh runs before showFeed because it sets loading synchronously. With no cached feed,
        // the first draw then shows the spinner rather than "Could not load".
        if (api.code.isEmpty()) showWelcome() else { feed = api.cached(); refresh(); showFeed() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, and checkForUpdate itself decides whether a check is due.
        checkForUpdate()
    }

    // ---------------------------------------------------------------- screens

    private fun screen(): LinearLayout {
        // Every call sets a new content view, so the previous screen is discarded and each show
        // method fills the returned column from scratch.
        val root = ui.column().apply { setPadding(dp(16), dp(12), dp(16), dp(24)) }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(ui.page)
            isFillViewport = true
            addView(root)
            // The system-bar insets become padding on the scroll view, and the insets are passed
            // on unchanged. requestApplyInsets below makes the freshly set view receive them.
            setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                insets
            }
        }
        setContentView(scroll)
        scroll.requestApplyInsets()
        return root
    }

    /** Asks for the campaign code, showing [error] under the field if given. */
    fun showWelcome(error: String? = null) {
        val p = screen()

        val overline = ui.overline("Development projects", ui.green)
        overline.setPadding(dp(4), dp(28), 0, dp(10))
        p.addView(overline)

        val title = ui.text("See what has been\ndone in your area.", 30f, ui.ink, true)
        title.setPadding(dp(4), 0, 0, dp(12))
        title.setLineSpacing(0f, 1.1f)
        p.addView(title)

        val blurb = ui.text(
            "Boreholes, roads, classrooms and more, in photos from the campaign.",
            15f, ui.muted,
        )
        blurb.setPadding(dp(4), 0, dp(4), dp(20))
        p.addView(blurb)

        val card = ui.card(p, 20)
        // The caps flag only shapes the keyboard. The value is uppercased again on Continue.
        val code = ui.field(card, "Campaign code", hint = "From the campaign's poster or message",
            type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        error?.let {
            val e = ui.text(it, 13.5f, ui.red)
            e.setPadding(0, dp(8), 0, 0)
            card.addView(e)
        }
        card.addView(ui.primary("Continue") {
            val value = code.text.toString().trim().uppercase()
            // After trimming and uppercasing, the code must be 6 to 32 letters, digits or hyphens,
            // not starting with a hyphen. For example, " ab-12x" becomes "AB-12X" and passes,
            // while "AB12" is too short.
            if (!value.matches(Regex("[A-Z0-9][A-Z0-9-]{5,31}"))) {
                code.error = "Check the code"
                return@primary
            }
            lifecycleScope.launch {
                // Fetching the campaign name checks the code. Any exception, thrown on the IO
                // thread, becomes a failure here and not a crash.
                val name = withContext(Dispatchers.IO) { runCatching { api.campaignName(value) } }
                name.onSuccess {
                    // The code is stored only after the server answered. The old feed is cleared
                    // so the previous campaign's projects are not drawn under the new code.
                    api.code = value
                    feed = null
                    refresh()
                    showFeed()
                }
                // The whole prompt is rebuilt with the message shown under the field.
                name.onFailure { showWelcome(it.message ?: "Could not reach the campaign. Check your internet.") }
            }
        }.apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) }
        })

        p.addView(ui.byLanlero())
    }

    /** Pulls the newest feed in the background, then redraws the feed. */
    fun refresh() {
        if (loading) return
        loading = true
        load = lifecycleScope.launch {
            // The result is handled back on the main thread, where feed, offline and the views are
            // changed.
            val result = withContext(Dispatchers.IO) { runCatching { api.load() } }
            // Cleared before any redraw, so the showFeed below sees a finished load and shows text
            // rather than a spinner.
            loading = false
            result.onSuccess {
                feed = it
                offline = false
            }
            result.onFailure {
                offline = true
                // With a feed on screen, a failed load keeps it and marks it offline. With nothing
                // cached, a rejected code is cleared and the code prompt returns; with a built-in
                // code the feed is redrawn without the spinner.
                if (feed == null) {
                    // With nothing cached, a rejected code goes back to the code prompt.
                    if (it is ApiError) {
                        // With a built-in code, the code is kept and the flow falls through to the
                        // redraw, where a null feed and false loading give the "Could not load"
                        // text.
                        if (api.fixedCode.isEmpty()) {
                            api.code = ""
                            showWelcome(it.message)
                            // Returning skips the redraw at the end, which would otherwise replace
                            // the prompt just shown.
                            return@launch
                        }
                    }
                }
            }
            // On the detail screen nothing is redrawn, and the new feed appears when the user goes
            // back.
            if (showing == null) showFeed()
        }
    }

    fun showFeed() {
        val p = screen()
        val f = feed

        val header = ui.row().apply { setPadding(dp(4), dp(10), 0, dp(4)) }
        val titles = ui.column()
        // Before the first feed arrives, the stored code stands in for the campaign name.
        titles.addView(ui.overline(f?.campaignName ?: api.code, ui.green))
        val h = ui.text("Development projects", 24f, ui.ink, true)
        h.setPadding(0, dp(6), 0, 0)
        titles.addView(h)
        header.addView(titles, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // With a load already running, refresh returns at once and only the redraw happens.
        header.addView(ui.link("Refresh") { refresh(); showFeed() })
        p.addView(header)

        if (f != null) {
            // For example, one project reads "1 project", and three after a failed refresh read "3
            // projects · offline, showing saved copy" in amber.
            val count = ui.text(
                "${f.projects.size} project${if (f.projects.size == 1) "" else "s"}" +
                    if (offline) " · offline, showing saved copy" else "",
                13.5f, if (offline) ui.amber else ui.muted,
            )
            count.setPadding(dp(4), dp(4), 0, dp(14))
            p.addView(count)
        }

        when {
            // The null cases come first, so the later branches can use f as non-null.
            f == null && loading -> p.addView(ProgressBar(this).apply {
                setPadding(0, dp(40), 0, 0)
            })

            f == null -> {
                val empty = ui.text(
                    "Could not load projects. Check your internet and tap Refresh.",
                    15f, ui.muted,
                )
                empty.setPadding(dp(4), dp(24), dp(4), 0)
                p.addView(empty)
            }

            f.projects.isEmpty() -> {
                val card = ui.card(p)
                card.addView(ui.text("No projects yet", 17f, ui.ink, true))
                val t = ui.text("Check back soon.", 14f, ui.muted)
                t.setPadding(0, dp(6), 0, 0)
                card.addView(t)
            }

            else -> {
                for (project in f.projects) {
                    p.addView(projectCard(project), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        bottomMargin = dp(14)
                    })
                }
                // Shown when the count is a multiple of 30, so 30 or 60 projects offer older ones
                // and 45 does not. An empty feed never gets here because the branch above catches
                // it.
                if (f.projects.size % 30 == 0) {
                    p.addView(ui.secondary("Show older projects") { loadMore() })
                }
            }
        }

        // Changing campaign is only offered when no code is built in.
        if (api.fixedCode.isEmpty()) {
            val change = ui.link("Change campaign") {
                android.app.AlertDialog.Builder(this)
                    .setTitle("Change campaign?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Change") {_, _ ->
                        // A load still pending for the old campaign is dropped, so the new code's
                        // load can start.
                        load?.cancel()
                        loading = false
                        // Clearing feed also makes any page still loading in loadMore fail its
                        // identity check and be dropped.
                        api.code = ""
                        feed = null
                        showWelcome()
                    }
                    .show()
            }
            change.gravity = Gravity.CENTER
            change.setPadding(0, dp(16), 0, 0)
            p.addView(change, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    private fun loadMore() {
        // Does nothing without a feed. The button only appears in the non-empty branch, so last()
        // has a project to read.
        val f = feed ?: return
        lifecycleScope.launch {
            val more = withContext(Dispatchers.IO) {
                // Asks for projects older than the last one's date. A failed request is dropped
                // silently through getOrNull.
                runCatching { api.load(f.projects.last().date) }.getOrNull()
            } ?: return@launch
            // A page asked for before the feed was replaced, e.g. by a change of campaign, is dropped.
            if (feed !== f) return@launch
            // Only projects with unseen ids are appended. If the feed holds ids 1–30 and the page
            // returns 30 and 31, just 31 is added. Two quick taps capture the same f, so the
            // second to finish finds feed replaced and stops above.
            feed = f.copy(projects = f.projects + more.projects.filter { m -> f.projects.none { it.id == m.id } })
            if (showing == null) showFeed()
        }
    }

    private fun projectCard(project: Project): LinearLayout {
        val card = ui.column().apply {
            background = ui.rounded(Color.WHITE, 20, ui.line)
            clipToOutline = true
            elevation = dp(1).toFloat()
        }

        val imageBox = ui.frame()
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(ui.greenSoft)
            contentDescription = project.title
        }
        // Only the first photo is loaded on a card, and a project without photos keeps the plain
        // green background.
        project.photos.firstOrNull()?.let { Images.load(lifecycleScope, image, api.photoUrl(it), image.width) }
        imageBox.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        if (project.photos.size > 1) {
            val more = ui.pill("${project.photos.size} photos", Color.WHITE,
                Color.argb(150, 0, 0, 0)).apply {
                layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                    setMargins(0, 0, dp(12), dp(12))
                }
            }
            imageBox.addView(more)
        }
        // Gives a 16:9 box across the screen width less 32 dp, the page's side padding. If dp(32)
        // is 96 px on a 1080 px screen, the height is (1080−96)×9/16 = 553 px.
        card.addView(imageBox, LinearLayout.LayoutParams(MATCH_PARENT, (width - dp(32)) * 9 / 16))

        val body = ui.column().apply { setPadding(dp(18), dp(14), dp(18), dp(16)) }
        val t = ui.text(project.title, 18f, ui.ink, true)
        t.maxLines = 2
        body.addView(t)

        // Empty parts are dropped, so a project with no place shows only the date, without a stray
        // separator.
        val line = listOf(project.place, project.prettyDate).filter { it.isNotEmpty() }
            .joinToString("  ·  ")
        val meta = ui.text(line, 13.5f, ui.muted)
        meta.setPadding(0, dp(6), 0, 0)
        body.addView(meta)
        // The description is skipped when it only repeats the title.
        if (project.description.isNotEmpty() && project.description != project.title) {
            val desc = ui.text(project.description, 14.5f, ui.ink).apply {
                maxLines = 3
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(10), 0, 0)
                setLineSpacing(0f, 1.15f)
            }
            body.addView(desc)
        }
        card.addView(body)

        card.setOnClickListener { showProject(project) }
        return card
    }

    /** The full project: every photo, the whole story, and where it came from. */
    private fun showProject(project: Project) {
        // Set before drawing so Back and finished loads treat the detail screen as current.
        showing = project
        val p = screen()

        val back = ui.link("‹  All projects") { showing = null; showFeed() }
        back.setPadding(dp(4), dp(8), 0, dp(10))
        p.addView(back)

        val title = ui.text(project.title, 26f, ui.ink, true)
        title.setPadding(dp(4), 0, dp(4), dp(8))
        title.setLineSpacing(0f, 1.1f)
        p.addView(title)

        val meta = listOf(project.place, project.prettyDate).filter { it.isNotEmpty() }
            .joinToString("  ·  ")
        val place = ui.text(meta, 14f, ui.muted)
        place.setPadding(dp(4), 0, 0, dp(16))
        p.addView(place)

        // Every photo, full width; the description follows the first one.
        for ((i, url) in project.photos.withIndex()) {
            val photo = ImageView(this).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                background = ui.rounded(ui.greenSoft, 16)
                clipToOutline = true
                minimumHeight = dp(200)
                // For example, "Well repair, photo 2 of 3".
                contentDescription = "${project.title}, photo ${i + 1} of ${project.photos.size}"
            }
            Images.load(lifecycleScope, photo, api.photoUrl(url), photo.width)
            p.addView(photo, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
            // The description is drawn inside the photo loop, so a project with no photos shows no
            // description.
            if (i == 0 && project.description.isNotEmpty()) {
                val desc = ui.text(project.description, 16f, ui.ink).apply {
                    setPadding(dp(4), dp(4), dp(4), dp(16))
                    setLineSpacing(0f, 1.25f)
                    setTextIsSelectable(true)
                }
                p.addView(desc)
            }
        }

        // A link to the original post, offered only for https addresses.
        val row = ui.row().apply { setPadding(0, dp(8), 0, 0) }
        if (project.permalink.startsWith("https://")) {
            row.addView(ui.secondary("See on ${project.sourceName}") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(project.permalink)))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = dp(6) })
        }
        row.addView(ui.primary("Share") {
            val text = buildString {
                append(project.title).append('\n')
                // Same place-and-date line as the card, but with a single-spaced separator.
                append(listOf(project.place, project.prettyDate).filter { it.isNotEmpty() }.joinToString(" · "))
                if (project.permalink.startsWith("https://")) append('\n').append(project.permalink)
            }
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "Share project"))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(6) })
        p.addView(row)
    }

    // --------------------------------------------------------------- updates

    private var updateOffered = false

    private fun checkForUpdate() {
        // Skips the check when Updater says none is due or a dialog is already being offered. A
        // failed check yields null and shows nothing.
        if (!Updater.due() || updateOffered) return
        lifecycleScope.launch {
            val release = withContext(Dispatchers.IO) { runCatching { Updater.check(this@SupporterActivity) }.getOrNull() }
                ?: return@launch
            offerUpdate(release)
        }
    }

    private fun offerUpdate(release: AppRelease) {
        // Set at once so a resume while the dialog is up does not open a second one. It is cleared
        // by "Later" or once a download attempt ends.
        updateOffered = true
        android.app.AlertDialog.Builder(this)
            .setTitle("Update available")
            .setMessage(buildString {
                append("A new version is ready.")
                if (release.notes.isNotBlank()) append("\n\n").append(release.notes)
            })
            .setPositiveButton("Update now") { _, _ ->
                val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100; setPadding(dp(24), dp(16), dp(24), dp(8))
                }
                val dialog = android.app.AlertDialog.Builder(this)
                    .setTitle("Downloading…").setView(bar).setCancelable(false).show()
                lifecycleScope.launch {
                    val result = withContext(Dispatchers.IO) { runCatching {
                        // The downloaded result goes straight to install, and any exception in
                        // either call ends up in result. Progress is posted with runOnUiThread so
                        // the bar is only touched on the main thread.
                        Updater.install(this@SupporterActivity, Updater.download(this@SupporterActivity, release) { pct ->
                            runOnUiThread { bar.progress = pct }
                        })
                    } }
                    // The progress dialog closes whether the attempt succeeded or failed, and only
                    // a failure shows a message.
                    dialog.dismiss()
                    updateOffered = false
                    result.onFailure {
                        android.app.AlertDialog.Builder(this@SupporterActivity)
                            .setMessage(it.message ?: "Update failed")
                            .setPositiveButton("OK", null).show()
                    }
                }
            }
            .apply { if (!release.required) setNegativeButton("Later") { _, _ -> updateOffered = false } }
            .setCancelable(false)
            .show()
    }

    private fun dp(v: Int) = ui.dp(v)
    /**
     * Read fresh on each use, so card image heights follow the current screen width.
     */
    private val width: Int get() = resources.displayMetrics.widthPixels
}
