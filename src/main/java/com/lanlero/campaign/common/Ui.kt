/*
 * Builds Android views in code from a fixed colour palette and dp-scaled sizes. Small factories
 * (text, row, column, rounded) feed the larger helpers. card, sectionHeader, tileRow, field and
 * bar add what they build to a parent LinearLayout with margins already set, so the order of calls
 * decides the order on screen. Dimensions given in dp pass through dp(), which reads the held
 * Context's display density on each call. The same Context is used to start an activity from the
 * attribution row.
 */
package com.lanlero.campaign.common

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * Shared view builders and colour palette.
 */
class Ui(private val context: Context) {

    val ink = Color.rgb(0x11, 0x21, 0x1B)
    val muted = Color.rgb(0x5E, 0x6E, 0x66)
    val line = Color.rgb(0xE2, 0xE8, 0xE4)
    val page = Color.rgb(0xF3, 0xF6, 0xF4)
    val green = Color.rgb(0x0B, 0x5D, 0x3B)
    val greenDark = Color.rgb(0x06, 0x40, 0x2A)
    val greenSoft = Color.rgb(0xE3, 0xF1, 0xEA)
    val gold = Color.rgb(0xF2, 0xC1, 0x4E)
    val red = Color.rgb(0xB3, 0x26, 0x1E)
    val redSoft = Color.rgb(0xFC, 0xE8, 0xE6)
    val amber = Color.rgb(0x8A, 0x53, 0x00)
    val amberSoft = Color.rgb(0xFF, 0xF1, 0xD6)

    /**
     * Truncates rather than rounds: at density 2.625, dp(1) gives 2 and dp(6) gives 15, because
     * 15.75 is cut down.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * radius is in dp and scaled here; when an outline is given it is always 1dp wide, and a null
     * stroke means no border at all.
     */
    fun rounded(fill: Int, radius: Int = 16, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radius).toFloat()
            if (stroke != null) setStroke(dp(1), stroke)
        }

    /**
     * size goes straight to textSize, which the platform reads as sp, so it is not passed through
     * dp(); with font padding off, spacing comes only from the padding that callers set.
     */
    fun text(value: String, size: Float, color: Int = ink, medium: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            includeFontPadding = false
            if (medium) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    /**
     * Upper-casing with Locale.ROOT keeps the result the same whatever the device language is, for
     * example for a dotted or dotless i.
     */
    fun overline(value: String, color: Int = muted): TextView =
        text(value.uppercase(Locale.ROOT), 11.5f, color, medium = true).apply {
            letterSpacing = 0.08f
        }

    fun column(): LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun row(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // Children are centred vertically by default; byLanlero and tileRow replace this gravity.
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Has no size of its own, so the caller's layout params must give it a height or width.
     */
    fun divider(): View = View(context).apply { setBackgroundColor(line) }

    /** The attribution row; tapping it opens the website. */
    fun byLanlero(): LinearLayout = row().apply {
        // Centres the logo and caption on both axes instead of only vertically as row() does.
        gravity = Gravity.CENTER
        setPadding(0, dp(20), 0, dp(8))
        val logo = ImageView(context).apply {
            setImageResource(R.drawable.ic_lanlero)
            contentDescription = "Acme Apps"
        }
        addView(logo, LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(8) })
        addView(text("by Acme Apps · acme-apps.example", 13f, muted))
        // runCatching absorbs the exception thrown when no activity handles the view intent, so a
        // tap cannot crash the app; NEW_TASK is needed because the held Context need not be an
        // Activity.
        setOnClickListener { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://acme-apps.example")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
    }

    fun ellipsize(v: TextView): TextView = v.apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    /** A white elevated card added to the parent. */
    fun card(parent: LinearLayout, padding: Int = 18, gap: Int = 12): LinearLayout {
        // The card is a vertical column, so callers add their content to the returned view and it
        // stacks top to bottom; gap only sets the space below the card.
        val card = column().apply {
            background = rounded(Color.WHITE, 18, stroke = line)
            setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
            elevation = dp(1).toFloat()
        }
        parent.addView(card, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(gap) })
        return card
    }

    /**
     * The 999dp radius is larger than any pill's half height, so the ends come out fully rounded.
     */
    fun pill(value: String, fg: Int, bg: Int): TextView = text(value, 12f, fg, medium = true).apply {
        background = rounded(bg, 999)
        setPadding(dp(10), dp(4), dp(10), dp(4))
        maxLines = 1
    }

    /** A section heading: title plus optional trailing view. */
    fun sectionHeader(parent: LinearLayout, title: String, trailing: View? = null) {
        val header = row()
        // A zero width with weight 1 gives the title all the space left after the trailing view,
        // which keeps its natural width at the end.
        header.addView(text(title, 17f, ink, medium = true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (trailing != null) header.addView(trailing)
        parent.addView(header, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(10) })
    }

    /** A tappable green text link. */
    fun link(value: String, action: () -> Unit): TextView =
        text(value, 14f, green, medium = true).apply {
            // No end padding, so the link text lines up with the header's trailing edge.
            setPadding(dp(8), dp(8), 0, dp(8))
            setOnClickListener { action() }
        }

    /**
     * Returned without a parent; tileRow places two tiles side by side.
     */
    fun tile(label: String, value: String, caption: String, captionColor: Int = muted): LinearLayout =
        column().apply {
            background = rounded(Color.WHITE, 18, stroke = line); setPadding(dp(16), dp(14), dp(16), dp(14))
            elevation = dp(1).toFloat()
            addView(overline(label))
            addView(ellipsize(text(value, 24f, ink, medium = true)).apply { setPadding(0, dp(8), 0, dp(4)) })
            addView(ellipsize(text(caption, 12.5f, captionColor)))
        }

    fun tileRow(parent: LinearLayout, left: View, right: View) {
        val tiles = row().apply { gravity = Gravity.TOP }
        // Equal weights give each tile half the width, the 6dp margins add up to a 12dp gap, and
        // MATCH_PARENT height stretches the shorter tile to the row's height.
        tiles.addView(left, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { rightMargin = dp(6) })
        tiles.addView(right, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { leftMargin = dp(6) })
        parent.addView(tiles, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
    }

    fun primary(value: String, action: () -> Unit): TextView =
        text(value, 15.5f, Color.WHITE, medium = true).apply {
            gravity = Gravity.CENTER
            background = rounded(green, 14)
            // The primary button is 50dp tall, slightly taller than the 48dp secondary and danger
            // buttons.
            minHeight = dp(50)
            setPadding(dp(14), 0, dp(14), 0)
            setOnClickListener { action() }
        }

    fun secondary(value: String, action: () -> Unit): TextView =
        text(value, 15f, green, medium = true).apply {
            gravity = Gravity.CENTER
            background = rounded(Color.WHITE, 14, stroke = Color.rgb(0xC4, 0xD8, 0xCC))
            minHeight = dp(48)
            setPadding(dp(14), 0, dp(14), 0)
            setOnClickListener { action() }
        }

    fun danger(value: String, action: () -> Unit): TextView =
        text(value, 15f, red, medium = true).apply {
            gravity = Gravity.CENTER
            background = rounded(Color.WHITE, 14, stroke = Color.rgb(0xF0, 0xC8, 0xC4))
            minHeight = dp(48)
            setPadding(dp(14), 0, dp(14), 0)
            setOnClickListener { action() }
        }

    /** Text input with a label above it; single-line unless the type is multi-line. */
    fun field(parent: LinearLayout, label: String, value: String = "", hint: String = "",
              type: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
              view: EditText = EditText(context)
    ): EditText {
        // The label is added to the parent before the input, which is what places it above the
        // field.
        parent.addView(text(label, 13f, muted, medium = true).apply { setPadding(0, dp(12), 0, dp(2)) })
        view.setText(value)
        view.hint = hint
        view.inputType = type
        view.textSize = 16f
        view.setTextColor(ink)
        // Infix and binds tighter than ==, so this tests (type and MULTI_LINE) == 0; the default
        // type has no multi-line flag, so the field becomes single-line.
        if (type and InputType.TYPE_TEXT_FLAG_MULTI_LINE == 0) view.isSingleLine = true
        parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return view
    }

    /** A labelled progress bar showing count out of max. */
    fun bar(parent: LinearLayout, label: String, count: Int, max: Int) {
        val holder = column().apply { setPadding(0, dp(6), 0, dp(6)) }
        val top = row()
        top.addView(ellipsize(text(label, 14.5f, ink, medium = true)), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        top.addView(text(count.toString(), 14f, ink, medium = true))
        holder.addView(top)
        val track = row().apply { background = rounded(greenSoft, 999) }
        val fill = View(context).apply { background = rounded(green, 999) }
        // The fill and spacer split the track by weight: count 3 with max 10 gives weights 3 and
        // 7, so 30% is filled.
        track.addView(fill, LinearLayout.LayoutParams(0, MATCH_PARENT, count.toFloat()))
        // When count exceeds max the spacer weight clamps to 0 and the fill covers the whole
        // track; when both are 0 nothing is filled.
        track.addView(View(context), LinearLayout.LayoutParams(0, MATCH_PARENT, (max - count).coerceAtLeast(0).toFloat()))
        holder.addView(track, LinearLayout.LayoutParams(MATCH_PARENT, dp(6)).apply { topMargin = dp(6) })
        parent.addView(holder)
    }

    fun frame(): FrameLayout = FrameLayout(context)
}
