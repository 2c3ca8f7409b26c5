package com.lanlero.campaign.common

/**
 * One release of the app, as the release descriptor names it. [url] is an https address, or a
 * path resolved against the API origin.
 */
data class AppRelease(
    val versionCode: Int,
    val url: String,
    val notes: String,
    val required: Boolean,
)
