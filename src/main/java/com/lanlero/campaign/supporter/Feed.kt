/*
 * Holds one parsed page of projects with its campaign's name and code.
 */
package com.lanlero.campaign.supporter

data class Feed(
    val campaignName: String,
    val code: String,
    val projects: List<Project>,
)
