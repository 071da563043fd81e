/*
 * Reads and writes single Compose state holders for the player screen's identify dialog, speaker
 * choice, track moments, selection, downloads, livesets, tracklist, overlay and YouTube lookup.
 * Callers own the State objects, and each function here only reads or assigns that holder's value.
 * A read made inside composition or a snapshot observer is recorded, so that caller recomposes
 * when a setter later changes the same holder.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.data.UserPresetState
import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker

private fun identifyDialogText(state: State<String>): String = state.value

private fun identifyDialogStatus(state: State<String>): String = state.value

internal fun identifyDialogFlag(state: State<Boolean>): Boolean = state.value

/**
 * Whether assigning the same Boolean again counts as a change is decided by the holder itself, not
 * by this function.
 */
internal fun setIdentifyDialogFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun identifyDialogInput(state: State<String>): String = state.value

private fun identifyDialogResult(state: State<String>): String = state.value

private fun identifyDialogMessage(state: State<String>): String = state.value

internal fun readPlayerFlag(state: State<Boolean>): Boolean = state.value

private fun readPlayerText(state: State<String>): String = state.value

internal fun readPlayerFlag2(state: State<Boolean>): Boolean = state.value

internal fun readPlayerFlag3(state: State<Boolean>): Boolean = state.value

/**
 * Null means no speaker is held, and it is passed through as is, so callers must handle it.
 */
private fun readSelectedSpeaker(state: State<SonosDiscoveredSpeaker?>): SonosDiscoveredSpeaker? = state.value

internal fun readSpeakerNames(state: State<List<String>>): List<String> = state.value

private fun readPlayerFlag4(state: State<Boolean>): Boolean = state.value

internal fun readPlayerFlag5(state: State<Boolean>): Boolean = state.value

private fun readPlayerText2(state: State<String?>): String? = state.value

internal fun readMoments(state: State<List<TrackMomentSnapshot>>): List<TrackMomentSnapshot> = state.value

/**
 * The set's element type is nullable, so a null id can be a member like any other.
 */
internal fun readSelectedIds(state: State<Set<String?>>): Set<String?> = state.value

/**
 * Keys are nullable strings, so a lookup with a null key is allowed and may find an entry.
 */
private fun readDownloadStatuses(
    state: State<Map<String?, DownloadStatus>>
): Map<String?, DownloadStatus> = state.value

private fun readLivesetsByKey(
    state: State<Map<String?, List<LivesetItem>>>
): Map<String?, List<LivesetItem>> = state.value

/**
 * The whole tracklist state is replaced in one assignment, so readers see either the old value or
 * the new one.
 */
internal fun setTracklistState(state: MutableState<BoothTracklistState>, value: BoothTracklistState) {
    state.value = value
}

internal fun setTracklistFilter(state: MutableState<BoothTracklistFilter>, value: BoothTracklistFilter) {
    state.value = value
}

/**
 * Observers are notified only through this assignment of a set to the holder. Changing a mutable
 * set in place after storing it would not go through the holder.
 */
internal fun setSelectedIds(state: MutableState<Set<String?>>, value: Set<String?>) {
    state.value = value
}

/**
 * Passing null clears the pending id. Any Long value is stored unchanged.
 */
internal fun setPendingTrackId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

/**
 * Writes through longValue, the primitive accessor of MutableLongState, so the timestamp is stored
 * without boxing.
 */
private fun setPendingTimestamp(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun setPlayerText(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setSelectedRow(state: MutableState<SetTrackRowModel?>, value: SetTrackRowModel?) {
    state.value = value
}

private fun setYoutubeLookup(state: MutableState<BoothYoutubeLookup?>, value: BoothYoutubeLookup?) {
    state.value = value
}

private fun setYoutubePendingLaunch(
    state: MutableState<BoothYoutubePendingLaunch?>,
    value: BoothYoutubePendingLaunch?
) {
    state.value = value
}

private fun readCurrentLiveset(state: State<LivesetItem?>): LivesetItem? = state.value

/**
 * The position is returned exactly as stored. Nothing here clamps it against the duration read
 * below.
 */
private fun readPositionMs(state: State<Long>): Long = state.value

private fun readDurationMs(state: State<Long>): Long = state.value

private fun readPresetState(state: State<UserPresetState?>): UserPresetState? = state.value

private fun readPlayerText3(state: State<String?>): String? = state.value

internal fun setOverlayRow(state: MutableState<SetTrackRowModel?>, value: SetTrackRowModel?) {
    state.value = value
}

internal fun setOverlayText(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun readOverlayFlag(state: State<Boolean>): Boolean = state.value

/**
 * The identify-dialog setters each write one String holder, so text, status, input, result and
 * message are updated by separate calls.
 */
internal fun setIdentifyDialogText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setIdentifyDialogStatus(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setIdentifyDialogInput(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setIdentifyDialogResult(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setIdentifyDialogMessage(state: MutableState<String>, value: String) {
    state.value = value
}
