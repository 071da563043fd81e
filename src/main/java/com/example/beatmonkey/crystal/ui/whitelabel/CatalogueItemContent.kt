/*
 * Renders the footer row at the end of the catalogue list. The row can be tapped to hand the
 * list's paging state to triggerLoadMore, and it shows either a small spinner with a fetching
 * label or an end-of-shelf count. The caller owns the counters, the exhausted flag and the loading
 * state and passes them in as state holders, so the tap works on shared state rather than on local
 * copies.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.NavidromeAlbum
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * White Label Catalogue – End-of-list "load more" button.
 */
@Composable
internal fun CatalogueItemContent(
    canLoadMoreLocally: Boolean,
    canFetchMoreRecent: Boolean,
    filteredSets: List<CatalogueSetItem>,
    allowRecentPagination: Boolean,
    recentAlbums: State<List<NavidromeAlbum>>,
    isRecentLoading: State<Boolean>,
    viewModel: LivesetViewModel,
    loadedCount: MutableIntState,
    lastRequestedRecentLimit: MutableIntState,
    recentExhausted: MutableState<Boolean>,
    colors: WhiteLabelColors
) {
    // Tapping is offered when either local items remain or more recent albums can be requested;
    // when both are false the Box gets a plain Modifier, with no click handler or button role.
    val canTapToLoadMore = canLoadMoreLocally || canFetchMoreRecent
    // The spinner branch is chosen whenever tapping is possible or a recent fetch is running, so
    // the end-of-shelf text appears only when all three flags are false; for example, both
    // can-load flags false with isRecentLoading true still shows the spinner.
    val isLoading = canTapToLoadMore || isRecentLoading.value
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (canTapToLoadMore) Modifier.clickable(role = Role.Button) {
                    // Passes the caller's own State and MutableIntState holders, so any value
                    // written through them inside is read by the parent on its next composition.
                    triggerLoadMore(
                        filteredSets = filteredSets,
                        allowRecentPagination = allowRecentPagination,
                        viewModel = viewModel,
                        loadedCount = loadedCount,
                        recentAlbums = recentAlbums,
                        lastRequestedRecentLimit = lastRequestedRecentLimit,
                        recentExhausted = recentExhausted,
                        isRecentLoading = isRecentLoading
                    )
                } else Modifier
            )
            .padding(horizontal = WL.screenPadding, vertical = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.pink,
                    strokeWidth = 2.dp
                )
                Text(
                    stringResource(R.string.wl_cat_fetching_more),
                    style = WLType.kicker.copy(
                        fontSize = 10.sp
                    ),
                    color = colors.ink3
                )
            }
        } else {
            // The size is passed twice, once to pick the plural form and once as the format
            // argument, so 1 selects the singular form and 12 the plural with 12 filled in.
            Text(
                pluralStringResource(R.plurals.wl_cat_end_of_shelf, filteredSets.size, filteredSets.size),
                style = WLType.kicker.copy(fontSize = 10.sp),
                color = colors.ink3,
                textAlign = TextAlign.Center
            )
        }
    }
}
