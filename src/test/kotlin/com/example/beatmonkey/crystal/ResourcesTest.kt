/*
 * Checks the packaged resources against the R class by reflection, using the Resources of the test
 * application context. The first test walks every nested type class of R and each of its fields.
 * It maps each int id back to its type and entry name, then loads drawables, mipmaps, fonts and
 * strings. The second test formats every placeholder string with the arguments its callers pass
 * and inspects the text that results. The two tests share only the context and its resources.
 */
package com.example.beatmonkey.crystal

import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The packaged resources behind the checked-in R class, and the format arguments the callers pass. */
@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val res = context.resources

    @Test
    fun everyIdOfRResolvesToAResourceOfItsType() {
        val classes = R::class.java.declaredClasses
        // The set of types is exact, so a new resource type fails here until both this set and the
        // when below account for it.
        assertEquals(setOf("drawable", "font", "mipmap", "plurals", "string", "style", "xml"), classes.map { it.simpleName }.toSet())
        for (type in classes) for (field in type.fields) {
            // R fields are static, so reading with a null receiver gives the generated id.
            val id = field.getInt(null)
            val what = "${type.simpleName}.${field.name}"
            assertEquals(what, type.simpleName, res.getResourceTypeName(id))
            // Entry names with dots become underscores in R field names, so a style named like
            // "Theme.App" matches the field Theme_App only after the replace.
            assertEquals(what, field.name, res.getResourceEntryName(id).replace('.', '_'))
            // Plurals, styles and xml are checked only for type and name; their content is not
            // loaded.
            when (type.simpleName) {
                "drawable", "mipmap" -> assertTrue(what, context.getDrawable(id)!!.intrinsicWidth > 0)
                "font" -> assertNotNull(what, ResourcesCompat.getFont(context, id))
                "string" -> assertTrue(what, res.getString(id).isNotBlank())
            }
        }
    }

    @Test
    fun formattedStringsTakeTheArgumentsTheirCallersPass() {
        // Each id maps to the exact arguments its caller passes, so the count and kinds must fit
        // the placeholders in every translation the test resolves.
        val calls: Map<Int, Array<Any>> = mapOf(
            R.string.share_at_time_label to arrayOf("12:34"),
            R.string.wl_booth_cast_playing to arrayOf("LIVING ROOM"),
            R.string.wl_booth_now_on_turntable to arrayOf("WL-007"),
            R.string.wl_booth_now_track to arrayOf(3, 12),
            R.string.wl_booth_output_connecting to arrayOf("SONOS"),
            R.string.wl_booth_tracklist_count to arrayOf(12),
            R.string.wl_booth_youtube_status_import to arrayOf("1:02:03"),
            R.string.wl_booth_youtube_status_linked to arrayOf("1:02:03"),
            R.string.wl_cat_djs_count to arrayOf(5),
            R.string.wl_cat_djs_selected_count to arrayOf(2),
            R.string.wl_cat_loaded_count to arrayOf(20, 80),
            R.string.wl_dig_chip_unsorted to arrayOf(3),
            R.string.wl_set_action_resume to arrayOf("41:07"),
            R.string.wl_set_added_prefix to arrayOf("2 days ago"),
            R.string.wl_set_id_updated to arrayOf("Artist", "Title"),
            R.string.wl_set_misfiled_note to arrayOf("Awakenings", "Tomorrowland"),
            R.string.wl_set_more_also_at to arrayOf("AWAKENINGS"),
            R.string.wl_set_pill_ids to arrayOf(2),
            R.string.wl_set_pill_tracks to arrayOf(14),
            R.string.wl_set_resume_hint to arrayOf(12),
            R.string.wl_set_trk_hear_transition_sub to arrayOf(40),
            R.string.wl_set_trk_kicker to arrayOf(7, "12:34"),
            R.string.wl_set_trk_play_from to arrayOf("12:34"),
            R.string.wl_set_trk_save_moment_sub to arrayOf("12:34"),
            R.string.wl_set_trk_share_sub to arrayOf("12:34"),
            R.string.wl_startup_resume_action_cd to arrayOf("DJ X", "41:07"),
            R.string.wl_startup_resume_toast to arrayOf("DJ X", "41:07"),
        )
        for ((id, args) in calls) {
            val text = res.getString(id, *args)
            val what = "${res.getResourceEntryName(id)} -> $text"
            // A '%' left in the output means a placeholder the formatter did not fill, so none of
            // these strings may carry a literal percent sign either.
            assertFalse(what, '%' in text)
            // Every argument's text must appear: for (3, 12) both "3" and "12" have to show up in
            // the output.
            args.forEach { assertTrue(what, it.toString() in text) }
        }
        for (n in listOf(1, 5)) {
            // n picks the quantity form and also fills the placeholder; "$n set" accepts both "1
            // set" and "5 sets", since "5 set" is a prefix of the plural.
            val text = res.getQuantityString(R.plurals.wl_cat_end_of_shelf, n, n)
            assertTrue(text, "$n set" in text && '%' !in text)
        }
    }
}
