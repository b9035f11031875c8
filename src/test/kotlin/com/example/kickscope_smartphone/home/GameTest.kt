package com.example.kickscope_smartphone.home

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GameTest {
    @Test
    fun fromOrdersChannelsAndSplitsFixture() {
        val g = Game.from(JSONObject("""{"ts":1700000000,"fixture":"FC Bayern München - Borussia Dortmund",
            "sport":"Fußball","channels":[{"name":"DAZN","type":"stream"},{"name":"Sky","type":"pay"},
            {"name":"","type":"free"},{"name":"ZDF","type":"free"},{"name":"X","type":"odd"}]}"""))!!
        assertEquals(listOf("ZDF", "Sky", "DAZN", "X"), g.channels.map { it.name })
        assertEquals("FC Bayern München", g.home)
        assertEquals("Borussia Dortmund", g.away)
        assertEquals(true, g.hasFree)
        assertNull(Game.from(JSONObject("""{"fixture":"A - B"}""")))
        assertNull(Game.from(JSONObject("""{"ts":1700000000,"fixture":"  "}""")))
        val solo = Game.from(JSONObject("""{"ts":1700000000,"fixture":"Portimão"}"""))!!
        assertEquals(listOf("Portimão"), solo.sides)
        assertEquals("Sonstiges", solo.sport)
    }
}
