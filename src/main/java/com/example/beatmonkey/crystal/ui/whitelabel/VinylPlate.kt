/*
 * Maps an album id to one of fifteen vinyl plate artworks and draws that artwork as a circle over
 * a tint. It hashes the id's UTF-8 bytes with 32-bit FNV-1a and takes the unsigned hash modulo the
 * plate count. The id list and the drawable list are read with the same index, so both must keep
 * the same order and a length equal to VINYL_PLATE_COUNT.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.example.beatmonkey.crystal.R

/**
 * The hash is taken modulo this value, so it must equal the size of both lists below or indexing
 * can go out of range.
 */
const val VINYL_PLATE_COUNT: Int = 15

val VINYL_PLATE_IDS: List<String> = listOf(
    "01-afterhours-picture-disc",
    "02-amber-smoke",
    "03-ghost-etch",
    "04-cobalt-current",
    "05-cherry-splatter",
    "06-acid-core",
    "07-molten-copper",
    "08-deep-sea",
    "09-solar-grid",
    "10-night-transit",
    "11-op-art",
    "12-orbit-etch",
    "13-ferns-etch",
    "14-radar-etch",
    "15-faultline-etch",
)

/**
 * The order matches VINYL_PLATE_IDS, so one index picks a matching id and drawable.
 */
val VINYL_PLATE_DRAWABLES: List<Int> = listOf(
    R.drawable.wl_vinyl_plate_01_afterhours_picture_disc,
    R.drawable.wl_vinyl_plate_02_amber_smoke,
    R.drawable.wl_vinyl_plate_03_ghost_etch,
    R.drawable.wl_vinyl_plate_04_cobalt_current,
    R.drawable.wl_vinyl_plate_05_cherry_splatter,
    R.drawable.wl_vinyl_plate_06_acid_core,
    R.drawable.wl_vinyl_plate_07_molten_copper,
    R.drawable.wl_vinyl_plate_08_deep_sea,
    R.drawable.wl_vinyl_plate_09_solar_grid,
    R.drawable.wl_vinyl_plate_10_night_transit,
    R.drawable.wl_vinyl_plate_11_op_art,
    R.drawable.wl_vinyl_plate_12_orbit_etch,
    R.drawable.wl_vinyl_plate_13_ferns_etch,
    R.drawable.wl_vinyl_plate_14_radar_etch,
    R.drawable.wl_vinyl_plate_15_faultline_etch,
)

/** FNV-1a 32-bit über die UTF-8-Bytes, Multiplikation mit Überlauf (mod 2^32). */
fun fnv1a32Utf8Unsigned(id: String): Long {
    var h = 0x811C9DC5.toInt()
    for (b in id.toByteArray(Charsets.UTF_8)) {
        // The mask makes a byte such as -61 count as 195, so non-ASCII characters hash by their
        // unsigned byte value.
        h = h xor (b.toInt() and 0xFF)
        h = h * 0x01000193
    }
    // Widening a negative Int sign-extends it; the mask keeps only the low 32 bits, giving 0 to
    // 4294967295.
    return h.toLong() and 0xFFFFFFFFL
}

fun vinylPlateIndex(id: String): Int? {
    // An empty id yields no plate, so the disc falls back to a plain tinted circle.
    if (id.isEmpty()) return null
    val h = fnv1a32Utf8Unsigned(id)
    // Because the hash is non-negative, the result is always 0 to 14; for example, a hash of
    // 4000000000 gives 10, the eleventh plate.
    return (h % VINYL_PLATE_COUNT).toInt()
}

/** Mood tints for the disc under the plate artwork, one picked per album id. */
val VINYL_COLORS: List<Long> = listOf(
    0xFF2B2622, 0xFF3A2A1E, 0xFF1E2A3A, 0xFF2A1E3A, 0xFF3A1E26, 0xFF1E3A2A, 0xFF3A321E, 0xFF202020,
)

/** Same FNV-1a hash as the plate choice, modulo the tint count; an empty id takes the first tint. */
fun vinylColorIndex(id: String): Int = (fnv1a32Utf8Unsigned(id) % VINYL_COLORS.size).toInt()

fun vinylPlateId(id: String): String? = vinylPlateIndex(id)?.let { VINYL_PLATE_IDS[it] }

fun vinylPlateDrawableRes(id: String): Int? = vinylPlateIndex(id)?.let { VINYL_PLATE_DRAWABLES[it] }

/** Mood-Tint standardmäßig aus dem Hash der Album-Id. */
@Composable
fun VinylPlateDisc(
    vinylAlbumId: String,
    modifier: Modifier = Modifier,
    moodTint: Color = Color(VINYL_COLORS[vinylColorIndex(vinylAlbumId)]),
) {
    val bitmapRes = vinylPlateDrawableRes(vinylAlbumId)
    if (bitmapRes != null) {
        Image(
            painter = painterResource(bitmapRes),
            contentDescription = null,
            modifier = modifier.clip(CircleShape).background(moodTint),
            contentScale = ContentScale.Crop,
        )
    } else {
        // This branch is reached only for an empty id and shows the tint alone.
        Box(modifier = modifier.clip(CircleShape).background(moodTint))
    }
}
