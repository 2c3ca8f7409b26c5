package com.lanlero.campaign.supporter

import android.content.Context
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectsApiTest {
    @Test
    fun `only the first page is cached, a new code drops it, and an unreadable copy is none`() {
        Stub.up()
        val api = ProjectsApi(app)
        api.code = "HILL-COUNTY"
        val first = api.load()
        assertEquals(6, api.load(first.projects.last().date).projects.size)
        assertEquals(first, api.cached())
        api.code = "QUIET-WARD"
        assertNull(api.cached())
        app.getSharedPreferences("supporter", Context.MODE_PRIVATE).edit().putString("feed", "{}").apply()
        assertNull(api.cached())
    }

    @Test
    fun `parse needs each project's id, title, date and photos, and fills the rest with empty text`() {
        val project = Project("p1", "Borehole", "Done.", "Riverside", "2026-11-28", "FACEBOOK", "https://x.example/1", listOf("/a.png"))
        val json = ProjectsApi.toJson(Feed("Hill County", "HILL-COUNTY", listOf(project)))
        val item = json.getJSONArray("projects").getJSONObject(0)
        listOf("description", "place", "source", "permalink").forEach { item.remove(it) }
        assertEquals(project.copy(description = "", place = "", source = "", permalink = ""), ProjectsApi.parse(json).projects.single())
        item.remove("date")
        assertThrows(JSONException::class.java) { ProjectsApi.parse(json) }
    }

    @Test
    fun `a project's date and source read well, and values it doesn't know pass as they are`() {
        val project = Project("p1", "Borehole", "", "", "2026-11-28", "INSTAGRAM", "", emptyList())
        assertEquals("28 November 2026", project.prettyDate)
        assertEquals("Instagram", project.sourceName)
        val odd = project.copy(date = "soon", source = "RADIO")
        assertEquals("soon", odd.prettyDate)
        assertEquals("", odd.sourceName)
    }
}
