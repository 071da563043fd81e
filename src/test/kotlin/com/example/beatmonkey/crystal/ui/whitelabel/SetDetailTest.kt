package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.stubs.server.AlbumRec
import com.example.beatmonkey.crystal.stubs.server.StubServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith

/** J10 set detail and J29 tracklists, run from the catalogue as a user does. */
@RunWith(AndroidJUnit4::class)
class SetDetailTest {
    private val d = AppDriver()

    @After fun close() = d.close()

    private fun openSet(dj: String, set: String): AlbumRec {
        d.tap("Catalogue")
        d.type("Search sets", dj.substringAfterLast(" ")) // not the whole name: the field would then match it too
        d.waitFor(dj)
        d.tap(dj)
        d.waitFor("Add to record bag")
        return StubServer.state.albumByName(set)!!
    }

    /** Scrolls the set page down until [text] shows. */
    private fun scrollTo(text: String) =
        d.await("\"$text\"") { d.texts().any { it.contains(text, true) }.takeIf { it } ?: run { d.scroll(500f); null } }

    @Test fun addATracklistUrlMapsItOnTheBackend() {
        val album = openSet("Charlotte De Wite", "Charlotte De Wite Live @ Tomorrowland 2023")
        val url = StubServer.state.tracklistOf(StubServer.state.albumByName("Amelie Lens @ Time Warp 2023")!!)!!.url
        try {
            scrollTo("Add a tracklist")
            d.tap("Add a tracklist")
            d.type("Tracklist link", url)
            d.tap("Add")
            d.await("the tracklist mapped to the set") { StubServer.state.albumTracklist[album.id]?.first?.takeIf { it == url } }
        } finally {
            synchronized(StubServer.state) { StubServer.state.albumTracklist.remove(album.id) }
        }
    }
}
