/*
 * Supplies the hero vinyl row as a lazy-list item body: it draws SetHeroSleeveVinyl for one crate
 * item and album id, at full width with the screen padding.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WL

internal class HeroVinylItemContent(
  private val displayCrateItem: CrateItem,
  private val heroVinylAlbumId: String,
  private val vinylSlideProgress: Animatable<Float, AnimationVector1D>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) =
    SetHeroSleeveVinyl(
            displayCrateItem,
            heroVinylAlbumId,
            vinylSlideProgress.value,
            Modifier.fillMaxWidth()
                .padding(horizontal = WL.screenPadding, vertical = 6.dp),
        )
}
