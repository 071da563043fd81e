/*
 * Fetches discover DJs and discover albums only when their lists are empty. Re-running the effect
 * after both have loaded starts no new request. The DJ list is read through the passed State,
 * while the albums are read directly from the view model.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.State
import com.example.beatmonkey.crystal.data.DJSummary
import kotlinx.coroutines.CoroutineScope

private class MainScreenDiscoverFetchEffect(
    private val viewModel: LivesetViewModel,
    private val discoverDJs: State<List<DJSummary>>,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    if (discoverDJs.value.isEmpty()) viewModel.fetchDiscoverDJs()
    if (viewModel.discoverAlbums.value.isEmpty()) viewModel.fetchDiscoverAlbums()
  }
}
