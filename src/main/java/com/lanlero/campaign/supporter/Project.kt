/*
 * Describes one project post and derives display text from its raw date and source fields.
 */
package com.lanlero.campaign.supporter

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

data class Project(
    val id: String,
    val title: String,
    val description: String,
    val place: String,
    val date: String,
    /** Origin platform of the post (FACEBOOK, INSTAGRAM, ...). */
    val source: String,
    /** Link to the original post; empty when there is none. */
    val permalink: String,
    val photos: List<String>,
) {
    /**
     * Parses date as an ISO local date and formats it as day, full month name and year in the
     * device locale. A date that fails to parse is returned unchanged. The value is recomputed on
     * every read.
     */
    val prettyDate: String
        get() = runCatching {
            LocalDate.parse(date).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault()))
        }.getOrDefault(date)

    /** Display name of the source platform; empty for unknown sources. */
    val sourceName: String
        get() = when (source) {
            "FACEBOOK" -> "Facebook"
            "INSTAGRAM" -> "Instagram"
            else -> ""
        }
}
