/*
 * Each test builds a fresh LivesetViewModel on the test Application, drives it through
 * updateConfirmedPlaybackIdentity, fetchTracklist or toggleFavorite, then reads its public state.
 * Confirming a playback identity is the step that changes how set ids compare and who owns the
 * tracklist.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.PlaybackPersistencePolicy
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The view model's rules: set-id equivalence, tracklist ownership, confirmed playback identity, download states. */
@RunWith(AndroidJUnit4::class)
class LivesetViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * NavidromeClient is initialised before each model is constructed.
     */
    private fun model() = NavidromeClient.init(app).let { LivesetViewModel(app) }
    /**
     * Only the id varies; the title is derived from it.
     */
    private fun set(id: String) = LivesetItem(id, "Set $id", "DJ", "", "", 60, "", "")

    @Test
    fun anAlbumEqualsItsSongOnlyWhenItHoldsThatOneSong() {
        val vm = model()
        // Ids are compared after trimming.
        assertTrue(vm.areSetIdsEquivalent(" a ", "a"))
        // Two blank ids never match.
        assertFalse(vm.areSetIdsEquivalent(" ", " "))
        // With album alb confirmed for song s1, alb counts as s1 only when albumSongCount is 1;
        // with 3 songs the album is not that song.
        vm.updateConfirmedPlaybackIdentity("s1", "s1", "alb", albumSongCount = 3)
        assertFalse(vm.areSetIdsEquivalent("alb", "s1"))
        vm.updateConfirmedPlaybackIdentity("s1", "s1", "alb", albumSongCount = 1)
        assertTrue(vm.areSetIdsEquivalent("alb", "s1"))
    }

    @Test
    fun playbackIdentityIsConfirmedOnlyWithAllThreeIds() {
        val vm = model()
        // A blank song id leaves no confirmed identity at all.
        vm.updateConfirmedPlaybackIdentity("sel", " ", "alb")
        assertNull(vm.confirmedPlaybackIdentity)
        vm.updateConfirmedPlaybackIdentity(" sel ", "song", "alb")
        // The three ids are stored trimmed.
        assertEquals(PlaybackPersistencePolicy.Identity("sel", "song", "alb"), vm.confirmedPlaybackIdentity)
    }

    @Test
    fun theTracklistBelongsToThePlayingSetAndIsDroppedWhenPlaybackMovesOn() {
        val vm = model()
        vm.fetchTracklist(set = set("A"))
        assertEquals("A", vm.tracklistOwnerId.value)
        assertTrue(vm.isTracklistCurrentFor("A"))
        assertFalse(vm.isTracklistCurrentFor("B"))
        // Confirming B clears A's ownership of the tracklist.
        vm.updateConfirmedPlaybackIdentity("B", "B", "albB", albumSongCount = 1)
        assertNull(vm.tracklistOwnerId.value)
        // A set that no longer plays cannot claim the tracklist.
        vm.fetchTracklist(set = set("A"))
        assertNull(vm.tracklistOwnerId.value)
    }

    @Test
    fun aFavouriteShowsWhetherItsAudioIsOnDiskAndUnfavouritingDropsIt() {
        val vm = model()
        // A one-byte <id>.mp3 file in filesDir is enough for d1 to read as DOWNLOADED.
        File(app.filesDir, "d1.mp3").writeBytes(byteArrayOf(1))
        vm.toggleFavorite(app, set("d1"))
        vm.toggleFavorite(app, set("n1"))
        assertEquals(mapOf("d1" to DownloadStatus.DOWNLOADED, "n1" to DownloadStatus.NOT_DOWNLOADED), vm.downloadStatusMap.value)
        // Toggling n1 a second time unfavourites it and removes its entry.
        vm.toggleFavorite(app, set("n1"))
        assertEquals(setOf("d1"), vm.downloadStatusMap.value.keys)
    }
}
