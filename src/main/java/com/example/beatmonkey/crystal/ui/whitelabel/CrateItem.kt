/*
 * Models one crate record and derives its sleeve style: artwork beats festival, and white is the
 * fallback.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

data class CrateItem(
    val id: String,
    val catNo: String,
    val dj: String,
    val event: String,
    val year: String,
    val durationLabel: String,
    val artworkUrl: String?,
    val festival: String?,
    val rawTitle: String = event,
) {
    val style: SleeveStyle get() = when {
        !artworkUrl.isNullOrBlank() -> SleeveStyle.PHOTO
        !festival.isNullOrBlank() -> SleeveStyle.PRINT
        else -> SleeveStyle.WHITE
    }

    /**
     * A null or blank festival marks the item unsorted, whatever its style.
     */
    val isUnsorted: Boolean get() = festival.isNullOrBlank()
}
