/*
 * Maps a page URL to the share text for one track row, combining the row's artist and time with
 * the set's label, id and title.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

/**
 * Текст «поделиться» для строки трека: собирает готовую строку через
 * [buildSetTrackShareText] из метаданных строки и контекста сета.
 */
internal class ShareTextFormatter(
    private val shareTitle: String,
    private val row: SetTrackRowModel,
    private val crateItem: CrateItem,
    private val shareSetId: String,
    private val resolvedLiveset: LivesetItem,
) : (String) -> String {
    /**
     * If the crate's rawTitle is empty or whitespace only, the resolved liveset's title is used
     * instead. hasValidTimestamp is passed alongside timestampSec.
     */
    override fun invoke(url: String): String = buildSetTrackShareText(
        setLabel = crateItem.rawTitle.ifBlank { resolvedLiveset.title },
        artist = row.artist,
        title = shareTitle,
        timeText = row.displayTime,
        legacySetId = shareSetId,
        timestampSec = row.timestampSec,
        hasTimestamp = row.hasValidTimestamp,
        pageUrl = url
    )
}
