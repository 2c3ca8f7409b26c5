/*
 * Fetches a campaign's project feed as JSON over HTTPS and turns it into Feed objects. It keeps
 * the raw first page in SharedPreferences so it can be shown offline. The campaign code comes from
 * a build resource or, when that resource is empty, from preferences. Every request goes through
 * get, which checks the origin, applies timeouts and maps bad responses to ApiError.
 */
package com.lanlero.campaign.supporter

import android.content.Context
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/** Minimal read-only client for the campaign's public JSON API. */
class ProjectsApi(private val context: Context) {
    /**
     * Holds the user-chosen code under "code" and the raw JSON of the latest first page under
     * "feed".
     */
    private val prefs = context.getSharedPreferences("supporter", Context.MODE_PRIVATE)

    /** Public API origin, taken from the app resources. */
    val base: String = context.getString(R.string.configured_api_url)

    /** Fixed campaign code, or empty to use the stored code. */
    val fixedCode: String = context.getString(R.string.configured_campaign)

    /**
     * Setting a code also removes the cached feed, so cached() returns null until the next
     * first-page load.
     */
    var code: String
        get() = if (fixedCode.isNotEmpty()) fixedCode else prefs.getString("code", "") ?: ""
        set(value) = prefs.edit().putString("code", value).putString("feed", null).apply()

    /** Resolve a photo path against the API origin (also absolute URLs). */
    fun photoUrl(path: String): String =
        if (path.startsWith("https://")) path else base + path

    /**
     * Returns the response body as a JSONObject. A non-2xx status, or a body that is not a JSON
     * object, throws ApiError instead.
     */
    private fun get(path: String): JSONObject {
        // An origin that is not https, such as an empty resource, fails with
        // IllegalArgumentException rather than ApiError.
        require(base.startsWith("https://")) { "This app was built without a server address." }
        val connection = URL(base + path).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            val status = connection.responseCode
            // Error bodies arrive on errorStream. A missing stream is treated as an empty object,
            // so the status check below still runs.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = runCatching { JSONObject(body) }
                .getOrElse { throw ApiError("Unexpected server response") }
            // For example, a 404 whose body has no error field gives the message "Server error
            // 404".
            if (status !in 200..299) throw ApiError(json.optString("error", "Server error $status"))
            return json
        } finally {
            connection.disconnect()
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Look up the campaign name for a code. */
    fun campaignName(code: String): String =
        get("/public/campaigns/${enc(code)}").getString("name")

    /** Fetch a page; an empty cursor is the first page, which also refreshes the cache. */
    fun load(before: String = ""): Feed {
        // The before cursor is added as a query parameter only when it is non-empty, that is, for
        // pages after the first.
        val asked = code
        val json = get(
            "/public/campaigns/${enc(asked)}/projects" +
                (if (before.isNotEmpty()) "?before=${enc(before)}" else ""),
        )
        val feed = parse(json)
        // The cache is written only after parse succeeds, so a malformed first page leaves the
        // previous cache in place, and only while the code is still the one asked for.
        if (before.isEmpty() && asked == code) prefs.edit().putString("feed", json.toString()).apply()
        return feed
    }

    /** The most recently cached first page, or null if none can be read. */
    fun cached(): Feed? = prefs.getString("feed", null)?.let {
        // A stored feed that no longer parses yields null instead of throwing.
        runCatching { parse(JSONObject(it)) }.getOrNull()
    }

    companion object {
        /**
         * Required keys (campaign name and code, project id, title, date and photos) throw
         * JSONException when absent. Optional text fields fall back to an empty string.
         */
        fun parse(json: JSONObject): Feed {
            val campaign = json.getJSONObject("campaign")
            val items = json.getJSONArray("projects")
            return Feed(
                campaignName = campaign.getString("name"),
                code = campaign.getString("code"),
                projects = List(items.length()) { i ->
                    val p = items.getJSONObject(i)
                    val photos = p.getJSONArray("photos")
                    Project(
                        id = p.getString("id"),
                        title = p.getString("title"),
                        description = p.optString("description"),
                        place = p.optString("place"),
                        date = p.getString("date"),
                        source = p.optString("source"),
                        permalink = p.optString("permalink"),
                        photos = List(photos.length()) { photos.getString(it) },
                    )
                },
            )
        }

        /**
         * Writes the same keys that parse reads, so parse(toJson(feed)) gives back an equal Feed.
         */
        fun toJson(feed: Feed): JSONObject {
            val json = JSONObject()
                .put("campaign", JSONObject().put("name", feed.campaignName).put("code", feed.code))
            val projects = feed.projects.map { p ->
                JSONObject()
                    .put("id", p.id)
                    .put("title", p.title)
                    .put("description", p.description)
                    .put("place", p.place)
                    .put("date", p.date)
                    .put("source", p.source)
                    .put("permalink", p.permalink)
                    .put("photos", JSONArray(p.photos))
            }
            return json.put("projects", JSONArray(projects))
        }
    }
}
