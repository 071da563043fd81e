/*
 * Builds a set's label line inside a FlowRow: a festival link or an event title first, then
 * optional year and added-date fragments. Each later fragment starts with a middle dot, so the row
 * reads as a dot-separated list that wraps as needed.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.marker

private class FlowRowLabelContent(
  private val effectiveFestival: String?,
  private val colors: WhiteLabelColors,
  private val onOpenFestivalCatalogue: (String) -> Unit,
  private val crateItem: CrateItem,
  private val addedRelativeLabel: String?,
) : @Composable (FlowRowScope) -> Unit {
  @Composable
  override fun invoke(scope: FlowRowScope) {
    // A non-blank festival name takes the place of the raw title and is the only tappable part of
    // the row; a tap passes that same name back.
    if (!effectiveFestival.isNullOrBlank()) {
      Text(
        text = effectiveFestival,
        modifier =
          Modifier.clickable(role = Role.Button) { onOpenFestivalCatalogue(effectiveFestival) },
        color = colors.ink,
        style = WLType.bodyBold.copy(fontSize = 15.sp, textDecoration = TextDecoration.Underline),
      )
    } else {
      // A blank or generic "Studio" title falls back to the "no event" label
      val rawTitle = crateItem.rawTitle.takeUnless { it.isBlank() || it.equals("Studio", ignoreCase = true) }
      Text(
        text = rawTitle ?: stringResource(R.string.wl_set_no_event),
        color = colors.ink2,
        fontSize = 16.sp,
        fontFamily = marker,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }

    // The year is shown only when it is non-blank, so "2019" becomes "· 2019".
    if (crateItem.year.isNotBlank()) {
      Text(
        text = "· ${crateItem.year}",
        color = colors.ink2,
        style = WLType.body.copy(fontSize = 14.sp),
      )
    }

    if (!addedRelativeLabel.isNullOrBlank()) {
      // The relative label is filled into the wl_set_added_prefix string resource, then prefixed
      // with a middle dot like the year.
      Text(
        text = "· " + stringResource(R.string.wl_set_added_prefix, addedRelativeLabel),
        color = colors.ink2,
        style = WLType.body.copy(fontSize = 14.sp),
      )
    }
  }
}

/** The festival (or raw title), year and "added" pills of the set page header. */
@Composable
internal fun FlowRowScope.SetDetailFestivalPills(
  colors: WhiteLabelColors,
  effectiveFestival: String?,
  crateItem: CrateItem,
  addedRelativeLabel: String?,
  onOpenFestivalCatalogue: (String) -> Unit,
) = FlowRowLabelContent(effectiveFestival, colors, onOpenFestivalCatalogue, crateItem, addedRelativeLabel)(this)
