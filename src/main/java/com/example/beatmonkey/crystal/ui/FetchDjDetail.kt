/*
 * Passes a DjDetail route's DJ name to the view model's fetch; any other route type throws
 * ClassCastException.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.ui.whitelabel.WlRoute

/**
 * Loads the detail of the DJ named by a [WlRoute.DjDetail] route.
 */
suspend fun fetchDjDetail(viewModel: LivesetViewModel, route: WlRoute) {
    viewModel.fetchDJDetail((route as WlRoute.DjDetail).djName)
}
