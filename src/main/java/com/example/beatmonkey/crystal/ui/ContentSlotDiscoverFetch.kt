/*
 * Runs two separate checks: an empty DJ list starts fetchDiscoverDJs and an empty album list
 * starts fetchDiscoverAlbums, so either fetch can run alone.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.DJSummary

// Lädt Discover-DJs und -Alben nur, solange noch keine vorhanden sind
internal fun fetchDiscoverContent(
    viewModel: LivesetViewModel,
    discoverDJs: androidx.compose.runtime.State<List<DJSummary>>,
) {
    if (discoverDJs.value.isEmpty()) viewModel.fetchDiscoverDJs()
    if (viewModel.discoverAlbums.value.isEmpty()) viewModel.fetchDiscoverAlbums()
}

// The catalogue lists DJs only, so it loads them when none are there yet.
internal fun catalogueDJsEffect(
    viewModel: LivesetViewModel,
    discoverDJs: androidx.compose.runtime.State<List<DJSummary>>,
) {
    if (discoverDJs.value.isEmpty()) viewModel.fetchDiscoverDJs()
}
